package net.pridabex.pagomovilsms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * BeneficiaryStore - Maneja todo el almacenamiento de datos en SQLite.
 * 
 * Esta clase es la base de datos principal de la app. Guarda:
 * - Frecuentes: personas/números que la app recuerda para no tener que escribir todo de nuevo.
 * - Mis_datos: los datos de pago móvil del propio usuario (su cédula, teléfono, banco).
 * - Alias: nombres cortos guardados por el usuario.
 * - Registros: historial de lo que se ha hecho en la app (con fecha y hora).
 * - Bancos: lista de bancos venezolanos con su código.
 * - PDS frecuentes: servicio, número y alias guardados.
 * - Admin: el PIN y la pregunta/respuesta de seguridad.
 * - Mensajes: mensajes con remitente, imagen, URL, fecha y estado.
 * 
 * La base de datos se llama "pago_movil_sms.db" y está en versión 38.
 */
class BeneficiaryStore extends SQLiteOpenHelper
{

	// Constructor: crea (o abre si ya existe) la base de datos.
	BeneficiaryStore(Context context)
	{
		super(context, "pago_movil_sms.db", null, 38);
	} // BeneficiaryStore()

	/**
	 * Cuando la app se instala por primera vez, se crean todas las tablas aquí.
	 * Es como decirle a un papel qué columnas debe tener: una para el nombre, otra para el teléfono, etc.
	 * También metemos la lista completa de bancos venezolanos y los instrumentos de BFC
	 * de una vez para que vengan precargados.
	 */
	@Override
	public void onCreate(SQLiteDatabase database)
	{
        database.execSQL("create table if not exists [admin] ([_id] integer not null primary key, [pin] text not null, [pregunta] text not null, [respuesta] text not null, [tamano] integer not null default 0)");
		database.execSQL("create table if not exists [frecuentes] ([_id] integer not null primary key autoincrement, [alias] text not null, [nacionalidad] text not null, [cedula] text not null, telefono text not null, [banco] text not null, [backup_web] int not null default 0)");
		database.execSQL("create table if not exists [mis_datos] ([_id] integer not null primary key autoincrement, [nacionalidad] text not null, [cedula] text not null, telefono text not null, [banco] text not null)");
		database.execSQL("create table if not exists [alias] ([_id] integer not null primary key autoincrement, [alias] text not null unique)");
		database.execSQL("create table if not exists [alias_bancaribe] ([_id] integer not null primary key autoincrement, [alias] text not null unique)");
        database.execSQL("create table if not exists [alias_bnc] ([_id] integer not null primary key autoincrement, [alias] text not null unique)");
        database.execSQL("create table if not exists [registros] ([_id] integer not null primary key autoincrement, [fecha] text not null, [registro] text not null)");
        database.execSQL("create table if not exists [bancos] ([_id] integer not null primary key autoincrement, [codigo] text not null, [banco] text not null)");
        database.execSQL("create table if not exists [instrumentos_bfc] ([_id] integer not null primary key autoincrement, [codigo] text not null, [instrumento] text not null, [tipo] text not null)");
        database.execSQL("create table if not exists [mensajes] ([_id] integer not null primary key autoincrement, [de] text not null, [mensaje] text not null, [url] text not null, [fecha] text not null, [estado] int not null default 0, [imagen] text not null default '')");
        database.execSQL("create table if not exists [pds_frecuentes] ([_id] integer not null primary key autoincrement, [servicio] text not null, [alias] text not null, [numero] text not null)");
        // Atrapa el error si falla alguna inserción, pero la app sigue funcionando.
        try
        {
            // Inserta los principales bancos venezolanos.
            database.execSQL("insert into bancos (codigo, banco) values ('0156', '100% Banco')");
            database.execSQL("insert into bancos (codigo, banco) values ('0172', 'Bancamiga')");
            database.execSQL("insert into bancos (codigo, banco) values ('0114', 'Bancaribe')");
            database.execSQL("insert into bancos (codigo, banco) values ('0171', 'Banco Activo')");
            database.execSQL("insert into bancos (codigo, banco) values ('0166', 'Banco Agrícola')");
            database.execSQL("insert into bancos (codigo, banco) values ('0134', 'Banco Banesco')");
            database.execSQL("insert into bancos (codigo, banco) values ('0175', 'Banco Bicentenario')");
            database.execSQL("insert into bancos (codigo, banco) values ('0128', 'Banco Caroní')");
            database.execSQL("insert into bancos (codigo, banco) values ('0102', 'Banco de Venezuela')");
            database.execSQL("insert into bancos (codigo, banco) values ('0157', 'Banco del Sur')");
            database.execSQL("insert into bancos (codigo, banco) values ('0163', 'Banco del Tesoro')");
            database.execSQL("insert into bancos (codigo, banco) values ('0115', 'Banco Exterior')");
            database.execSQL("insert into bancos (codigo, banco) values ('0151', 'Banco Fondo Común')");
            database.execSQL("insert into bancos (codigo, banco) values ('0105', 'Banco Mercantil')");
            database.execSQL("insert into bancos (codigo, banco) values ('0191', 'Banco Nacional de Crédito')");
            database.execSQL("insert into bancos (codigo, banco) values ('0138', 'Banco Plaza')");
            database.execSQL("insert into bancos (codigo, banco) values ('0108', 'Banco Provincial')");
            database.execSQL("insert into bancos (codigo, banco) values ('0104', 'Banco Venezolano de Crédito')");
            database.execSQL("insert into bancos (codigo, banco) values ('0177', 'BANFANB')");
            database.execSQL("insert into bancos (codigo, banco) values ('0174', 'BANPLUS')");
            database.execSQL("insert into bancos (codigo, banco) values ('0169', 'Mi Banco')");
            database.execSQL("insert into bancos (codigo, banco) values ('0168', 'Bancrecer')");
            database.execSQL("insert into bancos (codigo, banco) values ('0137', 'Sofitasa')");
            // Instrumentos de BFC: cuentas ('C'), tarjetas ('T') y préstamos ('P').
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('C1', 'Cuenta Corriente 1', 'C')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('C2', 'Cuenta Corriente 2', 'C')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('A1', 'Cuenta de Ahorros 1', 'C')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('A2', 'Cuenta de Ahorros 2', 'C')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('V1', 'TDC Visa 1', 'T')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('V2', 'TDC Visa 2', 'T')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('M1', 'TDC MasterCard 1', 'T')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('M2', 'TDC MasterCard 2', 'T')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('P1', 'Préstamo 1', 'P')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('P2', 'Préstamo 2', 'P')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('P3', 'Préstamo 3', 'P')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('P4', 'Préstamo 4', 'P')");
            database.execSQL("insert into instrumentos_bfc (codigo, instrumento, tipo) values ('P5', 'Préstamo 5', 'P')");
        } // try
        // Si alguna inserción falla, no se cae la app.
        catch (SQLiteException sqle)
        {
            sqle.printStackTrace();
        } // catch (SQLiteException sqle)
	} // onCreate()
	
	/**
	 * Cuando se actualiza la app y hay cambios en la base de datos,
	 * aquí se hacen las migraciones (agregar columnas nuevas, crear tablas, etc.).
	 * Cada "if" corresponde a una versión anterior de la base de datos.
	 * Así, si alguien saltó varias versiones, se ejecutan todas las migraciones necesarias.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		if (newVersion > oldVersion)
		{
		    // Hasta la versión 25: se borra la tabla frecuentes_pds.
		    if (oldVersion <= 25)
            try
            {
                database.execSQL("drop table if exists frecuentes_pds");
            } // try
            catch (SQLiteException sqle)
            {
                sqle.printStackTrace();
            } // catch (SQLiteException sqle)
		    // Hasta la versión 26: se agrega el banco Sofitasa.
		    if (oldVersion <= 26)
            try
            {
                database.execSQL("insert into bancos (codigo, banco) values ('0137', 'Sofitasa')");
            } // try
            catch (SQLiteException sqle)
            {
                sqle.printStackTrace();
            } // catch (SQLiteException sqle)
            // Hasta la versión 28: se crea la tabla de alias de BNC.
            if (oldVersion <= 28)
            try
            {
                database.execSQL("create table if not exists [alias_bnc] ([_id] integer not null primary key autoincrement, [alias] text not null unique)");
            } // try
            catch (SQLiteException sqle)
            {
                sqle.printStackTrace();
            } // catch (SQLiteException sqle)
            // Hasta la versión 32: se borra frecuentes_pds y se crea la tabla pds_frecuentes.
            if (oldVersion <= 32)
            try
            {
                database.execSQL("drop table if exists frecuentes_pds");
                database.execSQL("create table if not exists [pds_frecuentes] ([_id] integer not null primary key autoincrement, [servicio] text not null, [alias] text not null, [numero] text not null)");
            } // try
            catch (SQLiteException sqle)
            {
                sqle.printStackTrace();
            } // catch (SQLiteException sqle)
            // Hasta la versión 33: se agrega la columna "tamano" a admin.
            if (oldVersion <= 33)
            try
            {
                database.execSQL("alter table admin add tamano integer not null default 0");
                database.execSQL("create table if not exists [pds_frecuentes] ([_id] integer not null primary key autoincrement, [servicio] text not null, [alias] text not null, [numero] text not null)");
            } // try
            catch (SQLiteException sqle)
            {
                sqle.printStackTrace();
            } // catch (SQLiteException sqle)
            // Hasta la versión 37: los frecuentes y datos que usaban 0116 pasan a 0191 y se borra el banco 0116.
            if (oldVersion <= 37)
            try
            {
                database.execSQL("update frecuentes set banco = '0191' where banco = '0116'");
                database.execSQL("update mis_datos set banco = '0191' where banco = '0116'");
                database.delete("bancos", "codigo = '0116'", null);
            } // try
            catch (SQLiteException sqle)
            {
                sqle.printStackTrace();
            } // catch (SQLiteException sqle)
		} // if (newVersion > oldVersion)
	} // onUpgrade()

	// Convierte los valores en argumentos de consulta; un valor nulo queda como el texto "null".
	private static String[] queryArgs(String... values)
	{
		String[] args = new String[values.length];

		for (int i = 0; i < values.length; i++)
		args[i] = String.valueOf(values[i]);

		return (args);
	} // queryArgs()

	/**
	 * Vuelve a crear por completo las tablas de frecuentes, mis datos, alias, mensajes y PDS frecuentes.
	 * SE USA CON MUCHO CUIDADO porque esto BORRA TODO lo que el usuario tenía guardado en ellas.
	 */
	void recreateTables()
	{
		SQLiteDatabase database = getWritableDatabase();
		
		if (database != null)
		{
		    database.execSQL("drop table if exists frecuentes");
            database.execSQL("create table if not exists [frecuentes] ([_id] integer not null primary key autoincrement, [alias] text not null, [nacionalidad] text not null, [cedula] text not null, telefono text not null, [banco] text not null, [backup_web] int not null default 0)");
            database.execSQL("drop table if exists mis_datos");
            database.execSQL("create table if not exists [mis_datos] ([_id] integer not null primary key autoincrement, [nacionalidad] text not null, [cedula] text not null, telefono text not null, [banco] text not null)");
            database.execSQL("drop table if exists alias");
            database.execSQL("create table if not exists [alias] ([_id] integer not null primary key autoincrement, [alias] text not null unique)");
            database.execSQL("drop table if exists alias_bancaribe");
            database.execSQL("create table if not exists [alias_bancaribe] ([_id] integer not null primary key autoincrement, [alias] text not null unique)");
            database.execSQL("drop table if exists alias_bnc");
            database.execSQL("create table if not exists [alias_bnc] ([_id] integer not null primary key autoincrement, [alias] text not null unique)");
            database.execSQL("drop table if exists mensajes");
            database.execSQL("create table if not exists [mensajes] ([_id] integer not null primary key autoincrement, [de] text not null, [mensaje] text not null, [url] text not null, [fecha] text not null, [estado] int not null default 0, [imagen] text not null default '')");
            database.execSQL("drop table if exists pds_frecuentes");
            database.execSQL("create table if not exists [pds_frecuentes] ([_id] integer not null primary key autoincrement, [servicio] text not null, [alias] text not null, [numero] text not null)");
		} // if (database != null)
	} // recreateTables()
	
	/**
	 * Borra la bitácora de registros y vuelve a crear la tabla vacía.
	 */
	void recreateRegistros()
	{
		SQLiteDatabase database = getWritableDatabase();
		
		if (database != null)
		{
		    database.execSQL("drop table if exists registros");
            database.execSQL("create table if not exists [registros] ([_id] integer not null primary key autoincrement, [fecha] text not null, [registro] text not null)");
		} // if (database != null)
	} // recreateRegistros()
	
	/**
	 * Guarda los datos de pago móvil del usuario (él mismo, no un frecuente).
	 * Recibe un arreglo con [?, nacionalidad, cedula, telefono, banco].
	 */
	void insertMisDatos(Context context, String[] misDatos)
	{
		// Solo lo inserta si NO existe ya exactamente igual.
		// Esto evita tener datos duplicados en la base de datos.
		if (! existsMisDatos(misDatos))
		{
			SQLiteDatabase database = getWritableDatabase();
		
			if (database != null)
    		{
                ContentValues values = new ContentValues();
                values.put("nacionalidad", misDatos[1]);
                values.put("cedula", misDatos[2]);
                values.put("telefono", misDatos[3]);
                values.put("banco", misDatos[4]);
                database.insert("mis_datos", null, values);
				database.close();
			} // if (database != null)
		} // if (! existsMisDatos(misDatos))
		// Si ya existe, le avisa al usuario.
		else
		Toast.makeText(context, context.getString(R.string.dato_debe_ser_unico), Toast.LENGTH_SHORT).show();
	} // insertMisDatos()
	
	/**
	 * Guarda un frecuente nuevo en la base de datos.
	 * Recibe un arreglo con [alias, nacionalidad, cedula, telefono, banco].
	 */
	void saveFrecuente(String[] frecuente)
	{
	    frecuente[0] = frecuente[0].replace("\"", "").replace("'", "");
		SQLiteDatabase database = getWritableDatabase();
		
		if (database != null)
    	{
            // UPSERT: si ya existe ese frecuente, se actualiza su alias en vez de crear duplicado.
            if (frecuenteExists(database, frecuente))
            {
                ContentValues values = new ContentValues();
                values.put("alias", frecuente[0]);
                database.update("frecuentes", values, "nacionalidad = ? and cedula = ? and telefono = ? and banco = ?", queryArgs(frecuente[1], frecuente[2], frecuente[3], frecuente[4]));
                database.close();
            } // if (frecuenteExists(database, frecuente))
            // Si no existe, lo crea como registro nuevo.
            else
    		{
                ContentValues values = new ContentValues();
                values.put("alias", frecuente[0]);
                values.put("nacionalidad", frecuente[1]);
                values.put("cedula", frecuente[2]);
                values.put("telefono", frecuente[3]);
                values.put("banco", frecuente[4]);
                database.insert("frecuentes", null, values);
                database.close();
				insertRegistro("Agregó a " + frecuente[0] + " como frecuente.");
            } // else
		} // if (database != null)
	} // saveFrecuente()

	/**
	 * Guarda un PDS frecuente.
	 * Recibe un arreglo con [servicio, numero, alias].
	 */
	void savePdsFrecuente(String[] frecuente)
	{
		frecuente[2] = frecuente[2].replace("\"", "").replace("'", "");
		SQLiteDatabase database = getWritableDatabase();
		
		if (database != null)
    	{
            // Misma lógica UPSERT: si ya existe, actualiza; si no, crea.
            if (pdsFrecuenteExists(database, frecuente[0], frecuente[1]))
            {
                ContentValues values = new ContentValues();
                values.put("alias", frecuente[2]);
                database.update("pds_frecuentes", values, "servicio = ? and numero = ?", queryArgs(frecuente[0], frecuente[1]));
                database.close();
            } // if (pdsFrecuenteExists(database, frecuente[0], frecuente[1]))
            else
    		{
                ContentValues values = new ContentValues();
                values.put("servicio", frecuente[0]);
                values.put("numero", frecuente[1]);
                values.put("alias", frecuente[2]);
                database.insert("pds_frecuentes", null, values);
                database.close();
            } // else
		} // if (database != null)
	} // savePdsFrecuente()
	
	/**
	 * Actualiza los datos de un frecuente que ya existe.
	 * Parecido a saveFrecuente pero este requiere el ID exacto del registro.
	 * Recibe: [alias, nacionalidad, cedula, telefono, banco, id_registro].
	 */
	void updateFrecuente(String[] frecuente)
	{
	    frecuente[0] = frecuente[0].replace("\"", "").replace("'", "");
		SQLiteDatabase database = getWritableDatabase();
    	
		if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("alias", frecuente[0]);
            values.put("nacionalidad", frecuente[1]);
            values.put("cedula", frecuente[2]);
            values.put("telefono", frecuente[3]);
            values.put("banco", frecuente[4]);
            database.update("frecuentes", values, "_id = ?", queryArgs(frecuente[5]));
			database.close();
		} // if (database != null)
	} // updateFrecuente()

	/**
	 * Actualiza un registro completo de pago móvil (el del propio usuario).
	 * Primero borra el anterior y luego inserta el nuevo (estrategia eliminar-reinsertar).
	 */
	void replaceMisDatos(Context context, long rowId, String[] misDatos)
	{
		deleteMisDatos(rowId);
		insertMisDatos(context, misDatos);
	} // replaceMisDatos()
	
	/**
	 * Reemplaza el PIN de acceso en la base de datos.
	 * Guarda el PIN con hash, no en texto plano.
	 */
	void updatePin(String pin)
	{
		SQLiteDatabase database = getWritableDatabase();
		
		if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("pin", AppUtils.sha1Hex(pin + "pagomovilsms"));
            values.put("tamano", pin.length());
            database.update("admin", values, "_id = 1", null);
			database.close();
			insertRegistro("Cambió el PIN de acceso.");
		} // if (database != null)
	} // updatePin()

	/**
	 * Actualiza solo el tamaño del PIN en la base de datos (no el PIN mismo).
	 */
	void updateAdminLength(String pin)
	{
		SQLiteDatabase database = getWritableDatabase();

		if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("tamano", pin.length());
            database.update("admin", values, "_id = 1", null);
			database.close();
		} // if (database != null)
	} // updateAdminLength()

	/**
	 * Actualiza un PDS frecuente.
	 * El arreglo entra con: [numero, alias, id_registro].
	 */
	void updatePdsFrecuente(String[] frecuente)
	{
	    frecuente[1] = frecuente[1].replace("\"", "").replace("'", "");
		SQLiteDatabase database = getWritableDatabase();
    	
		if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("numero", frecuente[0]);
            values.put("alias", frecuente[1]);
            database.update("pds_frecuentes", values, "_id = ?", queryArgs(frecuente[2]));
			database.close();
		} // if (database != null)
	} // updatePdsFrecuente()
	
	/**
	 * Inserta en la tabla admin por primera vez el PIN, la pregunta secreta y su respuesta.
	 * El PIN y la respuesta se guardan con hash, no en texto plano.
	 */
	void activatePin(String pin, String pregunta, String respuesta)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("pin", AppUtils.sha1Hex(pin + "pagomovilsms"));
            values.put("pregunta", pregunta);
            values.put("respuesta", AppUtils.sha1Hex(respuesta + "pagomovilsms"));
            values.put("tamano", pin.length());
            database.insert("admin", null, values);
			database.close();
			insertRegistro("Activó el PIN de acceso.");
		} // if (database != null)
	} // activatePin()
	
	/**
	 * Borra el PIN de acceso de la base de datos (desactiva la protección por PIN).
	 */
	void deactivatePin()
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            database.delete("admin", "_id = 1", null);
			database.close();
			insertRegistro("Desactivó el PIN de acceso.");
		} // if (database != null)
	} // deactivatePin()
	
	/**
	 * Guarda una lista de alias.
	 * Si hubo un error (ya existe ese alias), lo ignora y sigue con el siguiente.
	 */
	void insertAliasList(List<LongStringPair> aliasList)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            for (LongStringPair alias : aliasList)
            try
            {
                ContentValues values = new ContentValues();
                values.put("alias", alias.getText());
                database.insert("alias", null, values);
            } // try
            // Si el alias ya existe, el constraint lo ignora y no pasa nada.
            catch (SQLiteConstraintException sqlce)
            {
                sqlce.printStackTrace();
            } // catch (SQLiteConstraintException sqlce)
			database.close();
		} // if (database != null)
	} // insertAliasList()
	
	/**
	 * Igual que insertAliasList pero para alias de BNC (Banco Nacional de Crédito).
	 */
	void insertAliasBncList(List<LongStringPair> aliasList)
    {
        SQLiteDatabase database = getWritableDatabase();
        
        if (database != null)
        {
            for (LongStringPair alias : aliasList)
            try
            {
                ContentValues values = new ContentValues();
                values.put("alias", alias.getText());
                database.insert("alias_bnc", null, values);
            } // try
            // Si el alias ya existe, el constraint lo ignora y no pasa nada.
            catch (SQLiteConstraintException sqlce)
            {
                sqlce.printStackTrace();
            } // catch (SQLiteConstraintException sqlce)
            database.close();
        } // if (database != null)
    } // insertAliasBncList()
	
	/**
	 * Igual que insertAliasList pero para alias de Bancaribe.
	 */
	void insertAliasBancaribeList(List<LongStringPair> aliasList)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            for (LongStringPair alias : aliasList)
            try
            {
                ContentValues values = new ContentValues();
                values.put("alias", alias.getText());
                database.insert("alias_bancaribe", null, values);
            } // try
            // Si el alias ya existe, el constraint lo ignora y no pasa nada.
            catch (SQLiteConstraintException sqlce)
            {
                sqlce.printStackTrace();
            } // catch (SQLiteConstraintException sqlce)
			database.close();
		} // if (database != null)
	} // insertAliasBancaribeList()
	
	/**
	 * Inserta una sola alias nueva en la tabla de alias.
	 * Antes de insertar, verifica que no exista ya para evitar duplicados.
	 */
	void insertAlias(String alias)
    {
        alias = alias.replace("\"", "").replace("'", "");
        // Solo inserta si el alias NO existe ya.
        if (! hasAlias(alias))
        {
            SQLiteDatabase database = getWritableDatabase();
            
            if (database != null)
            {
                try
                {
                    ContentValues values = new ContentValues();
                    values.put("alias", alias);
                    database.insert("alias", null, values);
                    database.close();
                } // try
                catch (SQLiteConstraintException sqlce)
                {
                    // Atrapa el error si por alguna razón el alias ya existe.
                    sqlce.printStackTrace();
                } // catch (SQLiteConstraintException sqlce)
            } // if (database != null)
        } // if (! hasAlias(alias))
    } // insertAlias()

    /**
     * Inserta una sola alias nueva en la tabla de alias de Bancaribe.
     * Verifica primero que no exista para evitar duplicados.
     */
    void insertAliasBancaribe(String alias)
    {
        alias = alias.replace("\"", "").replace("'", "");
        // Solo inserta si el alias NO existe ya.
        if (! hasAliasBancaribe(alias))
        {
            SQLiteDatabase database = getWritableDatabase();

            if (database != null)
            {
                try
                {
                    ContentValues values = new ContentValues();
                    values.put("alias", alias);
                    database.insert("alias_bancaribe", null, values);
                    database.close();
                } // try
                catch (SQLiteConstraintException sqlce)
                {
                    // Atrapa el error si por alguna razón el alias ya existe.
                    sqlce.printStackTrace();
                } // catch (SQLiteConstraintException sqlce)
            } // if (database != null)
        } // if (! hasAliasBancaribe(alias))
    } // insertAliasBancaribe()

    /**
     * Inserta una sola alias nueva en la tabla de alias de BNC.
     * Verifica primero que no exista para evitar duplicados.
     */
    void insertAliasBnc(String alias)
    {
        alias = alias.replace("\"", "").replace("'", "");
        // Solo inserta si el alias NO existe ya.
        if (! hasAliasBnc(alias))
        {
            SQLiteDatabase database = getWritableDatabase();

            if (database != null)
            {
                try
                {
                    ContentValues values = new ContentValues();
                    values.put("alias", alias);
                    database.insert("alias_bnc", null, values);
                    database.close();
                } // try
                catch (SQLiteConstraintException sqlce)
                {
                    // Atrapa el error si por alguna razón el alias ya existe.
                    sqlce.printStackTrace();
                } // catch (SQLiteConstraintException sqlce)
            } // if (database != null)
        } // if (! hasAliasBnc(alias))
    } // insertAliasBnc()
	
	/**
	 * Guarda una lista de frecuentes en la base de datos de una sola vez.
	 */
	void insertFrecuentes(List<FrequentItem> frecuentes)
	{
		SQLiteDatabase database = getWritableDatabase();
		
		if (database != null)
    	{
            for (FrequentItem frecuente : frecuentes)
            {
                ContentValues values = new ContentValues();
                values.put("alias", frecuente.getAlias());
                values.put("nacionalidad", frecuente.getNationality());
                values.put("cedula", frecuente.getCedula());
                values.put("telefono", frecuente.getPhone());
                // Si viene el código 0116, se guarda como 0191.
                values.put("banco", frecuente.getBank().equals("0116") ? "0191" : frecuente.getBank());
                database.insert("frecuentes", null, values);
            } // for (FrequentItem frecuente : frecuentes)
			database.close();
		} // if (database != null)
	} // insertFrecuentes()
	
	/**
	 * Guarda una lista completa de datos de pago móvil del usuario.
	 */
	void insertMisDatosList(List<MisDatosItem> misDatosList)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            for (MisDatosItem misDatos : misDatosList)
            {
                ContentValues values = new ContentValues();
                values.put("nacionalidad", misDatos.getNationality());
                values.put("cedula", misDatos.getCedula());
                values.put("telefono", misDatos.getPhone());
                // Si viene el código 0116, se guarda como 0191.
                values.put("banco", misDatos.getBank().equals("0116") ? "0191" : misDatos.getBank());
                database.insert("mis_datos", null, values);
            } // for (MisDatosItem misDatos : misDatosList)
			database.close();
		} // if (database != null)
	} // insertMisDatosList()
	
	/**
	 * Guarda una lista de PDS frecuentes.
	 */
	void insertPdsFrecuentes(List<PdsFrequentItem> frecuentes)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            for (PdsFrequentItem frecuente : frecuentes)
            {
                ContentValues values = new ContentValues();
                values.put("servicio", frecuente.getService());
                values.put("alias", frecuente.getAlias());
                values.put("numero", frecuente.getNumber());
                database.insert("pds_frecuentes", null, values);
            } // for (PdsFrequentItem frecuente : frecuentes)
			database.close();
		} // if (database != null)
	} // insertPdsFrecuentes()

	/**
	 * Verifica si existe precisamente un registro de Mis Datos con estos valores.
	 * Devuelve true si ya existe (así inserciones evitan duplicados).
	 */
	private boolean existsMisDatos(String[] misDatos)
	{
		SQLiteDatabase database = getReadableDatabase();
		
		if (database != null)
    	{
            // Busca los valores exactos y cuenta las coincidencias.
            Cursor cursor = database.rawQuery("select count(*) from mis_datos where nacionalidad = ? and cedula = ? and telefono = ? and banco = ?", queryArgs(misDatos[1], misDatos[2], misDatos[3], misDatos[4]));
            boolean exists = false;
        
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                exists = (cursor.getInt(0) == 1);
                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)
		
            database.close();
            return (exists);
		} // if (database != null)
		else
		return (false);
	} // existsMisDatos()
	
	/**
	 * Verifica si ya existe un frecuente con esos datos exactos (nacionalidad + cedula + teléfono + banco).
	 * Lo usa saveFrecuente para decidir si debe actualizar o crear un registro nuevo.
	 */
	private boolean frecuenteExists(SQLiteDatabase database, String[] frecuente)
	{
        Cursor cursor = database.rawQuery("select count(*) from frecuentes where nacionalidad = ? and cedula = ? and telefono = ? and banco = ?", queryArgs(frecuente[1], frecuente[2], frecuente[3], frecuente[4]));
        boolean exists = false;

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            exists = (cursor.getInt(0) > 0);
            cursor.close();
        } // if (cursor != null && cursor.getCount() > 0)

        return (exists);
	} // frecuenteExists()

	/**
	 * Verifica si ya existe un PDS frecuente con ese servicio y número exactos.
	 */
	private boolean pdsFrecuenteExists(SQLiteDatabase database, String service, String number)
	{
        Cursor cursor = database.rawQuery("select count(*) from pds_frecuentes where servicio = ? and numero = ?", queryArgs(service, number));
        boolean exists = false;

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            exists = (cursor.getInt(0) > 0);
            cursor.close();
        } // if (cursor != null && cursor.getCount() > 0)

        return (exists);
	} // pdsFrecuenteExists()

	/**
	 * Verifica si un alias específico ya existe en la tabla de alias.
	 */
	private boolean hasAlias(String alias)
    {
        SQLiteDatabase database = getReadableDatabase();
        boolean exists = false;
        
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select count(*) from alias where alias = '" + alias + "'", null);
        
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                exists = (cursor.getInt(0) > 0);
            	cursor.close();
        	} // if (cursor != null && cursor.getCount() > 0)
		} // if (database != null)
		
        return (exists);
	} // hasAlias()
	
	/**
	 * Verifica si una alias específica ya existe en la tabla de alias de Bancaribe.
	 */
	private boolean hasAliasBancaribe(String alias)
	{
		SQLiteDatabase database = getReadableDatabase();
		boolean exists = false;
        
		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select count(*) from alias_bancaribe where alias = '" + alias + "'", null);
        
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                exists = (cursor.getInt(0) > 0);
            	cursor.close();
        	} // if (cursor != null && cursor.getCount() > 0)
		} // if (database != null)
		
        return (exists);
	} // hasAliasBancaribe()

	/**
	 * Verifica si una alias específica ya existe en la tabla de alias de BNC.
	 */
	private boolean hasAliasBnc(String alias)
    {
        SQLiteDatabase database = getReadableDatabase();
        boolean exists = false;
        
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select count(*) from alias_bnc where alias = '" + alias + "'", null);
        
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                exists = (cursor.getInt(0) > 0);
            	cursor.close();
        	} // if (cursor != null && cursor.getCount() > 0)
		} // if (database != null)

        return (exists);
    } // hasAliasBnc()

    /**
     * Devuelve el alias de un frecuente dado su ID.
     * Se usa para dejar el alias en los registros (historial) al borrar un frecuente.
     */
    private String getAliasFrecuente(long rowId)
    {
        SQLiteDatabase database = getReadableDatabase();
        String alias = "";
        
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select alias from frecuentes where _id = " + rowId, null);
        
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                alias = cursor.getString(0);
            	cursor.close();
        	} // if (cursor != null && cursor.getCount() > 0)
            database.close();
		} // if (database != null)
		
        return (alias);
    } // getAliasFrecuente()
	
	/**
	 * Devuelve la lista de todos los alias guardados.
	 */
	List<LongStringPair> getAllAlias()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<LongStringPair> aliasList = new ArrayList<>();
        
		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select * from alias order by alias", null);
		
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                aliasList.add(new LongStringPair(cursor.getLong(0), cursor.getString(1)));
                while (cursor.moveToNext());
            
                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)
		
        return (aliasList);
	} // getAllAlias()
	
	/**
	 * Devuelve la lista de todos los alias, filtrando los vacíos.
	 */
	List<LongStringPair> getAliasList()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<LongStringPair> aliasList = new ArrayList<>();
        
		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select _id, alias from alias where alias != '' order by alias", null);
		
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                aliasList.add(new LongStringPair(cursor.getLong(0), cursor.getString(1)));
                while (cursor.moveToNext());
            
                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)
		
        return (aliasList);
	} // getAliasList()
	
	/**
	 * Devuelve todos los alias de Bancaribe disponibles en la base de datos.
	 */
	List<LongStringPair> getAllAliasBancaribe()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<LongStringPair> aliasList = new ArrayList<>();
		
		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select * from alias_bancaribe order by alias", null);
		
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                aliasList.add(new LongStringPair(cursor.getLong(0), cursor.getString(1)));
                while (cursor.moveToNext());
            
                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)
		
        return (aliasList);
	} // getAllAliasBancaribe()

	/**
	 * Devuelve los alias de Bancaribe, filtrando los vacíos.
	 */
	List<LongStringPair> getAliasBancaribeList()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<LongStringPair> aliasList = new ArrayList<>();

		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select _id, alias from alias_bancaribe where alias != '' order by alias", null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                aliasList.add(new LongStringPair(cursor.getLong(0), cursor.getString(1)));
                while (cursor.moveToNext());

                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)

        return (aliasList);
	} // getAliasBancaribeList()
	
	/**
	 * Devuelve todos los alias de Banco Nacional De Crédito disponibles en la base de datos.
	 */
    List<LongStringPair> getAllAliasBnc()
    {
        SQLiteDatabase database = getReadableDatabase();
        List<LongStringPair> aliasList = new ArrayList<>();
        
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select * from alias_bnc order by alias", null);
        
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                aliasList.add(new LongStringPair(cursor.getLong(0), cursor.getString(1)));
                while (cursor.moveToNext());
            
                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)
		
        return (aliasList);
    } // getAllAliasBnc()

	/**
	 * Devuelve los alias de BNC, filtrando los vacíos.
	 */
    List<LongStringPair> getAliasBncList()
    {
        SQLiteDatabase database = getReadableDatabase();
        List<LongStringPair> aliasList = new ArrayList<>();

        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select _id, alias from alias_bnc where alias != '' order by alias", null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                aliasList.add(new LongStringPair(cursor.getLong(0), cursor.getString(1)));
                while (cursor.moveToNext());

                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)

        return (aliasList);
    } // getAliasBncList()
	
	/**
	 * Devuelve la lista de todos los frecuentes con alias, cédula, teléfono y banco en varias líneas.
	 */
	List<OptionItem> getFrecuentesDisplay()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<OptionItem> frecuentesList = new ArrayList<>();
        
		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select f._id, (f.alias || '\n' || f.nacionalidad || '-' || f.cedula || '\n' || f.telefono || '\n' || b.banco || ' (' || b.codigo || ')\n') AS datos from frecuentes f, bancos b where f.banco = b.codigo order by f.alias, b.banco", null);
			
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                frecuentesList.add(new OptionItem(cursor.getString(1), Long.toString(cursor.getLong(0))));
                while (cursor.moveToNext());
            } // if (cursor != null && cursor.getCount() > 0)
		} // if (database != null)
		
        return (frecuentesList);
	} // getFrecuentesDisplay()

	/**
	 * Devuelve un registro de los datos de pago móvil del usuario con el nombre de su banco.
	 */
	PaymentRecord getMisDatos(long rowId)
	{
		SQLiteDatabase database = getReadableDatabase();
		PaymentRecord misDatos = new PaymentRecord();

        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select md._id, md.nacionalidad, md.cedula, md.telefono, b.codigo, b.banco from mis_datos md, bancos b where md.banco = b.codigo and md._id = " + rowId, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                misDatos = new PaymentRecord(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

            database.close();
		} // if (database != null)

        return (misDatos);
	} // getMisDatos()
	
	/**
	 * Devuelve los datos de pago móvil del usuario actual (él mismo).
	 * Muestra su nacionalidad, cédula, teléfono y banco.
	 */
	List<PaymentRecord> getMisDatosByNacionalidad(boolean soloNacionales)
	{
		SQLiteDatabase database = getReadableDatabase();
		List<PaymentRecord> misDatosList = new ArrayList<>();
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select md._id, md.nacionalidad, md.cedula, md.telefono, b.codigo, b.banco from mis_datos md, bancos b where md.banco = b.codigo and md.nacionalidad in " + (soloNacionales ? "('V','E')" : "('V','E','J','G','P')") + " order by b.banco", null);
			
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                misDatosList.add(new PaymentRecord(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
                while (cursor.moveToNext());

                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

            database.close();
		} // if (database != null)
		
        return (misDatosList);
	} // getMisDatosByNacionalidad()
	
	/**
	 * Devuelve toda la tabla de mis datos sin filtrar.
	 */
	List<MisDatosItem> getAllMisDatos()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<MisDatosItem> misDatosList = new ArrayList<>();

		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select * from mis_datos", null);
		
			if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                misDatosList.add(new MisDatosItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
                while (cursor.moveToNext());

                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

            database.close();
		} // if (database != null)
		
        return (misDatosList);
	} // getAllMisDatos()
	
	/**
	 * Devuelve todos los frecuentes (personas) con todos sus campos para mostrarlos en una lista.
	 */
	List<FrequentItem> getFrecuentesList()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<FrequentItem> frecuentesList = new ArrayList<>();
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select * from frecuentes order by alias, banco", null);
			
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                frecuentesList.add(new FrequentItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
                while (cursor.moveToNext());

                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

            database.close();
		} // if (database != null)
		
        return (frecuentesList);
	} // getFrecuentesList()
	
	/**
	 * Busca frecuentes cuyo alias, cédula o teléfono contenga el texto que escribió el usuario.
	 * Muy útil cuando hay muchos frecuentes y quieres encontrar uno específico rápido.
	 */
	List<PaymentItem> searchFrecuentes(String keyword)
	{
		SQLiteDatabase database = getReadableDatabase();
        List<PaymentItem> frecuentesList = new ArrayList<>();

        if (database != null)
        {
            Cursor cursor = database.rawQuery("select f._id, f.alias, f.nacionalidad, f.cedula, f.telefono, b.codigo, b.banco from frecuentes f, bancos b where f.banco = b.codigo and (f.alias like ? or f.cedula like ? or f.telefono like ?) order by f.alias, b.banco", queryArgs("%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%"));

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                frecuentesList.add(new PaymentItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
                while (cursor.moveToNext());

                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

            database.close();
        } // if (database != null)

        return (frecuentesList);
	} // searchFrecuentes()

	/**
	 * Busca PDS frecuentes de un servicio cuyo alias o número contenga el texto dado.
	 */
	List<PdsFrequentMatch> searchPdsFrecuentes(String servicio, String keyword)
	{
		SQLiteDatabase database = getReadableDatabase();
        List<PdsFrequentMatch> frecuentesList = new ArrayList<>();

        if (database != null)
        {
            Cursor cursor = database.rawQuery("select _id, alias, numero from pds_frecuentes where servicio = ? and (alias like ? or numero like ?) order by alias", queryArgs(servicio, "%" + keyword + "%", "%" + keyword + "%"));

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                frecuentesList.add(new PdsFrequentMatch(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
                while (cursor.moveToNext());

                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

            database.close();
        } // if (database != null)

        return (frecuentesList);
	} // searchPdsFrecuentes()

	/**
	 * Devuelve todos los PDS frecuentes con todos sus campos.
	 */
	List<PdsFrequentItem> getAllPdsFrecuentes()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<PdsFrequentItem> frecuentesList = new ArrayList<>();

        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select * from pds_frecuentes", null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                frecuentesList.add(new PdsFrequentItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                while (cursor.moveToNext());

                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

            database.close();
		} // if (database != null)

        return (frecuentesList);
	} // getAllPdsFrecuentes()

	/**
	 * Devuelve los datos de un frecuente específico en un solo string separado por ";".
	 * Formato: "alias;nacionalidad;cedula;telefono;banco".
	 */
	String getFrecuenteDatos(String rowId)
	{
		SQLiteDatabase database = getReadableDatabase();
		String frecuenteDatos = "";
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select (alias || ';' || nacionalidad || ';' || cedula || ';' || telefono || ';' || banco) as datos from frecuentes where _id = ?", queryArgs(rowId));
                
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                frecuenteDatos = cursor.getString(0);
                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

            database.close();
		} // if (database != null)
		
        return (frecuenteDatos);
	} // getFrecuenteDatos()
	
	/**
	 * Busca el nombre de un banco dado su código numérico de 4 dígitos.
	 * Por ejemplo: "0102" devuelve "Banco de Venezuela".
	 */
	String getBancoNombre(String codigoBanco)
	{
		SQLiteDatabase database = getReadableDatabase();
		String banco = "";
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select banco from bancos where codigo = ?", queryArgs(codigoBanco));
		
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                banco = cursor.getString(0);
            	cursor.close();
        	} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)
		
        return (banco);
	} // getBancoNombre()
	
	/**
	 * Devuelve el código y nombre del banco en formato "0102 - Banco de Venezuela".
	 * Es igual que getBancoNombre pero muestra también el código numérico.
	 */
	String getBancoDescripcion(String codigoBanco)
	{
		SQLiteDatabase database = getReadableDatabase();
		String banco = "";
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select codigo, banco from bancos where codigo = ?", queryArgs(codigoBanco));
		
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                banco = String.format("%s - %s", cursor.getString(0), cursor.getString(1));
            	cursor.close();
        	} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)
		
        return (banco);
	} // getBancoDescripcion()

	/**
	 * Inserta la lista de bancos y devuelve los bancos en formato "codigo - nombre".
	 * Si la tabla sigue vacía, lo vuelve a intentar.
	 */
	private List<OptionItem> loadBancos()
	{
		SQLiteDatabase writableDatabase = getWritableDatabase();

		if (writableDatabase != null)
		{
            try
            {
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0156', '100% Banco')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0172', 'Bancamiga')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0114', 'Bancaribe')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0171', 'Banco Activo')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0166', 'Banco Agrícola')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0134', 'Banco Banesco')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0175', 'Banco Bicentenario')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0128', 'Banco Caroní')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0102', 'Banco de Venezuela')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0157', 'Banco del Sur')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0163', 'Banco del Tesoro')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0115', 'Banco Exterior')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0151', 'Banco Fondo Común')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0105', 'Banco Mercantil')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0191', 'Banco Nacional de Crédito')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0138', 'Banco Plaza')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0108', 'Banco Provincial')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0104', 'Banco Venezolano de Crédito')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0177', 'BANFANB')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0174', 'BANPLUS')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0169', 'Mi Banco')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0168', 'Bancrecer')");
                writableDatabase.execSQL("insert into bancos (codigo, banco) values ('0137', 'Sofitasa')");
            } // try
            catch (SQLiteException sqle)
            {
                sqle.printStackTrace();
            } // catch (SQLiteException sqle)

			writableDatabase.close();
		} // if (writableDatabase != null)

		SQLiteDatabase database = getReadableDatabase();
		List<OptionItem> bancosList = new ArrayList<>();

        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select codigo, banco from bancos order by codigo", null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                bancosList.add(new OptionItem(String.format("%s - %s", cursor.getString(0), cursor.getString(1)), cursor.getString(0)));
                while (cursor.moveToNext());

                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)
		    else
			bancosList = loadBancos();

			database.close();
		} // if (database != null)
		else
		bancosList = null;

        return (bancosList);
	} // loadBancos()

	/**
	 * Devuelve la lista de bancos en formato "codigo - nombre".
	 * Si por alguna razón la tabla de bancos está vacía, la recarga automáticamente.
	 */
	List<OptionItem> getBancosList()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<OptionItem> bancosList = new ArrayList<>();
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select codigo, banco from bancos order by codigo", null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                bancosList.add(new OptionItem(cursor.getString(0).concat(" - ").concat(cursor.getString(1)), cursor.getString(0)));
                while (cursor.moveToNext());
            
                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)
		    else
			bancosList = loadBancos();

			database.close();
		} // if (database != null)
		else
		bancosList = null;
		
        return (bancosList);
	} // getBancosList()

	/**
	 * Devuelve la lista de bancos con "Datos del Pago Móvil" como primera opción.
	 * Si el parámetro es false, el código de Banco Exterior (0115) se devuelve como "0115_".
	 */
	List<OptionItem> getBancosForPago(boolean bancoBncOrigenDestino)
	{
		SQLiteDatabase database = getReadableDatabase();
		List<OptionItem> bancosList = new ArrayList<>();
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select (codigo || ' - ' || banco), codigo from bancos order by codigo", null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
				bancosList.add(new OptionItem("Datos del Pago Móvil", "desconocido"));
            
                do
                bancosList.add(new OptionItem(cursor.getString(0), (! cursor.getString(1).equals("0115") || bancoBncOrigenDestino) ? cursor.getString(1) : "0115_"));
                while (cursor.moveToNext());
            
                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)
		    else
			bancosList = loadBancos();

			database.close();
		} // if (database != null)
		else
		bancosList = null;
		
        return (bancosList);
	} // getBancosForPago()

	/**
	 * Devuelve los bancos (código y nombre) ordenados por nombre.
	 */
	List<KeyValuePair> getBancosByNombre()
	{
		SQLiteDatabase database = getReadableDatabase();
		List<KeyValuePair> bancosList = new ArrayList<>();

        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select codigo, banco from bancos order by banco", null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                bancosList.add(new KeyValuePair(cursor.getString(0), cursor.getString(1)));
                while (cursor.moveToNext());

                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)
		else
		bancosList = null;

        return (bancosList);
	} // getBancosByNombre()
    
	/**
	 * Devuelve los instrumentos de BFC (cuentas, TDC, préstamos).
	 * Se puede filtrar para traer solo un tipo: cuentas ('C'), tarjetas ('T'), préstamos ('P').
	 */
	List<OptionItem> getInstrumentosBfc(String tipoInstrumento)
	{
		SQLiteDatabase database = getReadableDatabase();
		List<OptionItem> instrumentosList = new ArrayList<>();
		
        if (database != null)
    	{
            String sql;

            if (tipoInstrumento != null)
            switch (tipoInstrumento)
            {
                case "C":
                    sql = "select codigo, instrumento from instrumentos_bfc where tipo = 'C'";
                    break;
                case "T":
                    sql = "select codigo, instrumento from instrumentos_bfc where tipo = 'T'";
                    break;
                case "P":
                    sql = "select codigo, instrumento from instrumentos_bfc where tipo = 'P'";
                    break;
                default:
                    sql = "select codigo, instrumento from instrumentos_bfc";
                    break;
            } // switch (tipoInstrumento)
            else
            sql = "select codigo, instrumento from instrumentos_bfc";

            Cursor cursor = database.rawQuery(sql, null);
		
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
                instrumentosList.add(new OptionItem(cursor.getString(1), cursor.getString(0)));
                while (cursor.moveToNext());
                
                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)
			
			database.close();
		} // if (database != null)
		else
		instrumentosList = null;

        return (instrumentosList);
	} // getInstrumentosBfc()
	
	/**
	 * Borra un frecuente de la base de datos.
	 * Antes de borrarlo, guarda su alias para dejar registro en la bitácora.
	 */
	void deleteFrecuente(long rowId)
	{
		String aliasFrecuente = getAliasFrecuente(rowId);
		SQLiteDatabase database = getWritableDatabase();
		
		if (database != null)
    	{
            database.delete("frecuentes", "_id = " + rowId, null);
			database.close();
			insertRegistro("Borró al frecuente con alias " + aliasFrecuente + ".");
		} // if (database != null)
	} // deleteFrecuente()

	/**
	 * Borra un alias de la base de datos.
	 */
	void deleteAlias(long rowId)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            database.delete("alias", "_id = " + rowId, null);
			database.close();
		} // if (database != null)
	} // deleteAlias()
	
	/**
	 * Borra un registro de los datos de pago móvil del usuario.
	 */
	void deleteMisDatos(long rowId)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            database.delete("mis_datos", "_id = " + rowId, null);
			database.close();
		} // if (database != null)
	} // deleteMisDatos()
	
	/**
	 * Borra un alias de Bancaribe de la base de datos.
	 */
	void deleteAliasBancaribe(long rowId)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            database.delete("alias_bancaribe", "_id = " + rowId, null);
			database.close();
		} // if (database != null)
	} // deleteAliasBancaribe()

	/**
	 * Borra un alias de BNC de la base de datos.
	 */
	void deleteAliasBnc(long rowId)
	{
		SQLiteDatabase database = getWritableDatabase();

		if (database != null)
    	{
            database.delete("alias_bnc", "_id = " + rowId, null);
			database.close();
		} // if (database != null)
	} // deleteAliasBnc()

	/**
	 * Borra un PDS frecuente de la base de datos.
	 */
	void deletePdsFrecuente(long rowId)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            database.delete("pds_frecuentes", "_id = " + rowId, null);
			database.close();
		} // if (database != null)
	} // deletePdsFrecuente()
	
	/**
	 * Reemplaza un alias: borra el viejo y crea uno nuevo con el nombre nuevo.
	 */
	void replaceAlias(long rowId, String newAlias)
	{
		deleteAlias(rowId);
		insertAlias(newAlias);
	} // replaceAlias()
	
	/**
	 * Reemplaza un alias de Bancaribe: borra el viejo y crea uno nuevo.
	 */
	void replaceAliasBancaribe(long rowId, String newAlias)
	{
		deleteAliasBancaribe(rowId);
		insertAliasBancaribe(newAlias);
	} // replaceAliasBancaribe()

	/**
	 * Reemplaza un alias de BNC: borra el viejo y crea uno nuevo.
	 */
	void replaceAliasBnc(long rowId, String newAlias)
	{
		deleteAliasBnc(rowId);
		insertAliasBnc(newAlias);
	} // replaceAliasBnc()

	/**
	 * Guarda un nuevo registro en la bitácora de actividad.
	 */
	void insertRegistro(String registro)
	{
        SQLiteDatabase database = getWritableDatabase();
        
        if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("fecha", AppUtils.getCurrentDateTime());
            values.put("registro", registro);
            database.insert("registros", null, values);
            database.close();
		} // if (database != null)
	} // insertRegistro()
	
	/**
	 * Guarda un mensaje con su imagen, URL, remitente y estado.
	 */
	void insertMensaje(String imagen, String mensaje, String url, String de, int estado)
    {
		// Quita las comillas del mensaje.
		mensaje = mensaje.replace("\"", "").replace("'", "");
        SQLiteDatabase database = getWritableDatabase();
        
        if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("fecha", AppUtils.getCurrentTime12h());
            values.put("de", de);
            values.put("imagen", imagen);
			values.put("mensaje", mensaje);
            values.put("url", url);
            values.put("estado", estado);
			database.insert("mensajes", null, values);
            database.close();
		} // if (database != null)
    } // insertMensaje()

	/**
	 * Actualiza el estado de un mensaje dado su ID.
	 */
	void setMensajeEstado(long rowId, int estado)
    {
        SQLiteDatabase database = getWritableDatabase();
        
        if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("estado", estado);
			database.update("mensajes", values, "_id = " + rowId, null);
            database.close();
		} // if (database != null)
    } // setMensajeEstado()
	
	/**
	 * Guarda la imagen asociada a un mensaje y le cambia el estado a 2.
	 */
	void setMensajeImagen(long rowId, String imagen)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("imagen", imagen);
            values.put("estado", 2);
			database.update("mensajes", values, "_id = " + rowId, null);
            database.close();
		} // if (database != null)
	} // setMensajeImagen()
	
	/**
	 * Cambia todos los mensajes con estado 0 a estado 1.
	 */
	void markPendingMensajes()
    {
        SQLiteDatabase database = getWritableDatabase();
        
        if (database != null)
    	{
            ContentValues values = new ContentValues();
            values.put("estado", 1);
			database.update("mensajes", values, "estado = 0", null);
			database.close();
		} // if (database != null)
    } // markPendingMensajes()
	
	/**
	 * Devuelve el ID más alto de los mensajes en la base de datos.
	 */
	long getMaxMensajeId()
	{
		SQLiteDatabase database = getReadableDatabase();
        long rowId = -1;
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select max(_id) from mensajes", null);
                
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                rowId = cursor.getLong(0);
                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)

        return (rowId);
	} // getMaxMensajeId()
	
	/**
	 * Borra un mensaje concreto dado su ID.
	 */
	void deleteMensaje(long rowId)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            database.delete("mensajes", "_id = " + rowId, null);
			database.close();
		} // if (database != null)
	} // deleteMensaje()
	
	/**
	 * Borra todos los mensajes y deja uno nuevo de bienvenida del asistente.
	 */
	List<MessageItem> resetMensajes(String alias)
	{
		SQLiteDatabase database = getWritableDatabase();
        
		if (database != null)
    	{
            database.execSQL("drop table if exists mensajes");
            database.execSQL("create table if not exists [mensajes] ([_id] integer not null primary key autoincrement, [de] text not null, [mensaje] text not null, [url] text not null, [fecha] text not null, [estado] int not null default 0, [imagen] text not null default '')");
			insertMensaje("", "Hola " + alias.split(" ")[0] + ", por favor indica qué banco tienes y describe brevemente el problema que presentas.", "", "A", 2);
			return (getMensajes());
		} // if (database != null)
		
        return (null);
	} // resetMensajes()
	
	/**
	 * Devuelve todos los mensajes ordenados por ID.
	 */
	List<MessageItem> getMensajes()
    {
		SQLiteDatabase database = getReadableDatabase();
        List<MessageItem> mensajesList = new ArrayList<>();
        
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select _id, de, imagen, mensaje, url, fecha, estado from mensajes order by _id asc", null);
        
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
				mensajesList.add(new MessageItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
                while (cursor.moveToNext());
            
                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)

			database.close();
        } // if (database != null)
		else
		mensajesList = null;
		
        return (mensajesList);
    } // getMensajes()

	/**
	 * Devuelve el número de caracteres del PIN guardado.
	 */
	int getPinLength()
	{
		SQLiteDatabase database = getReadableDatabase();
		int tamano = 0;

		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select tamano from admin where _id = 1", null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                tamano = cursor.getInt(0);
                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

            database.close();
		} // if (database != null)

        return (tamano);
	} // getPinLength()

	/**
	 * Verifica si el PIN coincide con el guardado; si coincide, actualiza el tamaño guardado.
	 */
	boolean checkPin(String pin)
	{
		SQLiteDatabase database = getReadableDatabase();
        boolean pinOk = false;
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select count(*) from admin where _id = 1 and pin = '" + AppUtils.sha1Hex(pin + "pagomovilsms") + "'", null);
                
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                pinOk = (cursor.getInt(0) > 0);
                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)

		if (pinOk)
		updateAdminLength(pin);

		return (pinOk);
	} // checkPin()

	/**
	 * Devuelve toda la bitácora de actividades como lista de objetos ListItem.
	 * Cada uno tiene el ID del registro, la fecha formateada en varios renglones y el texto.
	 */
	List<ListItem> getRegistros()
	{
		SQLiteDatabase database = getReadableDatabase();
        List<ListItem> registrosList = new ArrayList<>();
        
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select * from registros order by _id desc", null);
        
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
            
                do
				// Reformatea la fecha, abrevia "a. m."/"p. m." como "am"/"pm" y la separa en líneas.
				registrosList.add(new ListItem(cursor.getLong(0), AppUtils.reformatDateTime12h(cursor.getString(1)).replace("_a.\u00a0m.", "_am")
                .replace("_p.\u00a0m.", "_pm").replace("_a. m.", "_am").replace("_p. m.", "_pm").replace(" ", "\n").replace("_", " "), cursor.getString(2)));
                while (cursor.moveToNext());
            
                cursor.close();
			} // if (cursor != null && cursor.getCount() > 0)

			database.close();
        } // if (database != null)
		else
		registrosList = null;
		
        return (registrosList);
	} // getRegistros()

	/**
	 * Devuelve el texto de la pregunta de seguridad que guardó el usuario.
	 */
	String getPregunta()
	{
		SQLiteDatabase database = getReadableDatabase();
		String pregunta = "";
		
		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select pregunta from admin where _id = 1", null);
		
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                pregunta = cursor.getString(0);
            	cursor.close();
        	} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)
		
        return (pregunta);
	} // getPregunta()

	/**
	 * Indica si hay un PIN de acceso guardado.
	 */
	boolean hasPin()
	{
		SQLiteDatabase database = getReadableDatabase();
		boolean exists = false;

		if (database != null)
    	{
            Cursor cursor = database.rawQuery("select count(*) from admin where _id = 1", null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                exists = (cursor.getInt(0) > 0);
            	cursor.close();
        	} // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)

        return (exists);
	} // hasPin()
	
	/**
	 * Aplica el hash a la respuesta y la compara con lo que está guardado para la respuesta secreta.
	 */
	boolean checkRespuesta(String respuesta)
	{
		SQLiteDatabase database = getReadableDatabase();
		boolean respuestaOk = false;
		
        if (database != null)
    	{
            Cursor cursor = database.rawQuery("select count(*) from admin where _id = 1 and respuesta = '" + AppUtils.sha1Hex(respuesta + "pagomovilsms") + "'", null);
                
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                respuestaOk = (cursor.getInt(0) > 0);
                cursor.close();
            } // if (cursor != null && cursor.getCount() > 0)

			database.close();
		} // if (database != null)
		
        return (respuestaOk);
	} // checkRespuesta()
	
}
