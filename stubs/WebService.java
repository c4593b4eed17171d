/*
 * WebService: the small working stand-in for the app's web service (the endpoints under ws/, wspds/, wspmsms/,
 * pmsms-carteles/c1..c6.php, externos/movilnet_cs.php and ws/recharge that the app calls).
 * Written from the app's callers: it reads the POST form fields under the names the app sends and
 * answers with the fields the app reads, in the forms it parses (JSON object, JSON array, PDF bytes).
 *
 * It does the work on what it receives and keeps everything in memory for its run: PDS accounts and sessions,
 * balances and movements, scheduled payments, shared frequents, support chat, payment links, backups, names and
 * poll answers. It is no licence server and no payment processor: it never grants a licence (buscarActualizacion
 * always answers an empty licence key), refuses the licence purchase, renewal, info and transfer, and records payment
 * reports as pending without crediting anything. Only a test's own call to credit(...) adds to a PDS balance.
 *
 * Serves by path whatever the host name, so the app reaches it with its secure-connection preference off (the code
 * turns https into http) and the JVM's proxy settings pointing here:
 *     java stubs/WebService.java 8089
 *     app JVM: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089
 * The calls that stay on https whatever that preference says go through the JVM's https proxy setting to the port
 * after it (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8090, tlsPort()): it takes their CONNECT, speaks TLS with a
 * key pair that the JDK's keytool makes for the host named in CONNECT, and serves the request by path as above; the
 * app's JVM trusts those certificates through trust() (HttpsURLConnection.setDefaultSSLSocketFactory).
 * Tests: WebService server = WebService.start(0); server.port(); server.last("guardarNombre"); server.stop().
 * It sits in the app's package only so that the app's tests can use it without an import; the app never uses it.
 */
package net.pridabex.pagomovilsms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WebService {

    // ---- what the server holds ------------------------------------------------------------------------------------

    /** Server settings sent at startup (buscarActualizacion) and to the PDS area; tests may read or change them. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** Payment reports (licence and PDS top-ups), all left pending: nothing is credited from them. */
    public final List<Map<String, String>> pending = new ArrayList<>();

    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Set<String> blocked = new HashSet<>();                          // device user ids (cc)
    private final Map<String, Map<String, Object>> orders = new HashMap<>();      // cc -> pending order
    private final Map<String, String> names = new HashMap<>();                    // cc -> display name
    private final Map<String, String> phones = new HashMap<>();                   // cc -> phone (Ajustes)
    private final Map<String, List<String>> polls = new HashMap<>();              // poll id -> answers
    private final Map<String, User> users = new LinkedHashMap<>();                // cédula -> PDS user
    private final Map<String, String> codes = new HashMap<>();                    // cédula or phone -> code
    private final List<Map<String, Object>> schedules = new ArrayList<>();
    private final Map<String, String> shared = new HashMap<>();                   // code -> shared frequents
    private final Map<String, List<Map<String, Object>>> chats = new HashMap<>(); // cc -> messages
    private final Map<String, List<Map<String, Object>>> links = new HashMap<>(); // owner -> payment links
    private final Map<String, String> backups = new HashMap<>();                  // cc -> backup content
    private final List<Map<String, Object>> services = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long seq = 1;
    private HttpServer server;
    private ServerSocket tunnels;

    static final class User {
        String cedula, nombres = "", apellidos = "", clave = "", correo = "", telefono = "", codigo;
        String token = "", tab = "", device = "", banco = "0", cuenta = "";
        boolean open, gun, cis;
        double saldo;
        final List<Map<String, Object>> movs = new ArrayList<>();
    }

    // Field names the callers use for the same thing (resource values of each caller).
    private static final String[] USER = {"usuario_bp", "cedula", "usuario", "correo"};
    private static final String[] TOKEN = {"token", "dispositivo", "sesion"};
    private static final String[] PASS = {"clave", "campo_clave_sms", "contrasena_pds"};
    private static final String[] DEVICE = {"cc", "fd", "secure_id", "id_unica_dispositivo"};
    private static final String[] NUMBER = {"numero", "celular", "telefono"};
    private static final String[] AMOUNT = {"monto", "amount", "entero"};

    public WebService() {
        settings.put("precios", "0.005;0.02;0.02;0.015");
        settings.put("cuenta_pago", "0134;04141234567");
        settings.put("telefono_soporte", "04241234567");
        settings.put("version", "170");
        settings.put("comisiones", "0.05;0.20;0.20;0.25");
        for (String s : "billetera programaciones tuRifa".split(" ")) service(s, 0, 0, 0, 0);
        for (String s : ("movistar digitel movilnet movistarFijo digitelFijo cantvHablaYa billeteraMovil patria")
                .split(" ")) service(s, 5, 5, 100, 0.03);
        for (String s : "movistarTv movilnetPospago simpleTv".split(" ")) service(s, 10, 5, 200, 0.04); // amount lists
        for (String s : ("movistarPospago movistarFijoPospago movistarTvPospago digitelPospago "
                + "digitelFijoPospago cantvPospago cantvSatelital inter interPospago netuno "
                + "corpoelec aguasdemonagas aguasdeyaracuy hidrofalcon hidroamazonas hidroandes hidrocapital "
                + "hidrocaribe hidrocentro hidrolago hidrollanos hidropaez hidrosuroeste").split(" "))
            service(s, 10, 5000, 5000, 0.04);
    }

    // The names whose spacing or accents the code doesn't carry.
    private static final Map<String, String> SPELLED = Map.of("billeteraMovil", "Billetera Móvil", "aguasdemonagas",
            "Aguas de Monagas", "aguasdeyaracuy", "Aguas de Yaracuy", "hidrofalcon", "Hidrofalcón", "hidropaez", "Hidropáez");

    // As the service fragments read them (AmountRange): "maximo" is the step of a list of amounts from "minimo" up to
    // "comision", or the largest amount of a free-amount form; "tasa" is the fee rate; "tipo" 1 marks a bill whose
    // amount the biller sets; "recurrente" "Sí" lets PdsProgramacionActivity offer the service.
    private void service(String code, double min, double max, double top, double fee) {
        String name = code.replaceAll("([a-z])([A-Z])", "$1 $2").replace(" Tv", " TV");
        name = SPELLED.getOrDefault(code, Character.toUpperCase(name.charAt(0)) + name.substring(1));
        services.add(obj("servicio", code, "cod", code, "nombre", name, "nombre_corto", name,
                "activo", 1, "minimo", min, "maximo", max, "comision", top, "tasa", fee, "tarifa", fee, "tipo", top > max ? 0 : 1,
                "recurrente", top > max ? "Sí" : "No", "mensaje", ""));
    }

    // ---- starting, stopping, and what tests may ask ---------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        WebService ws = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("WebService stand-in on 127.0.0.1:" + ws.port()
                + " (app JVM: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + ws.port() + ", secure connection off;"
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + ws.tlsPort() + ")");
    }

    /** Starts a stand-in on the loopback address; port 0 picks a free one. */
    public static WebService start(int port) throws IOException {
        WebService ws = new WebService();
        ws.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ws.server.createContext("/", ws::handle);
        ws.server.start();
        ws.tunnels(port == 0 ? 0 : port + 1);
        return ws;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        try {
            tunnels.close();
        } catch (IOException ignored) {
        }
    }

    /** The last form an endpoint received (by its name: "guardarNombre", "recargar", "c2"...), or null. */
    public synchronized Map<String, String> last(String endpoint) {
        List<Map<String, String>> list = received.get(endpoint);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Every form an endpoint received, oldest first. */
    public synchronized List<Map<String, String>> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, List.of()));
    }

    /** Test-only (no endpoint does this): credits a PDS user's balance, found by cédula, e-mail or PDS code. */
    public synchronized void credit(String user, double amount) {
        User u = find(user);
        if (u == null) throw new IllegalArgumentException("unknown PDS user " + user);
        u.saldo += amount;
        u.movs.add(movement("Acreditado", amount, 0, "saldoT", 1, u.cedula, "Recarga de saldo"));
    }

    /** A PDS user's balance, or NaN when unknown. */
    public synchronized double balance(String user) {
        User u = find(user);
        return u == null ? Double.NaN : u.saldo;
    }

    /** Blocks or unblocks a device user id (the 12-hex id the app sends as cc). */
    public synchronized void block(String userId, boolean block) {
        if (block) blocked.add(userId); else blocked.remove(userId);
    }

    /** Leaves a pending order for a device user id; the next startup check hands it over once. */
    public synchronized void order(String userId, String name, String idType, String idNumber, String phone,
                                   String bank, double amount) {
        orders.put(userId, obj("nombre", name, "tipo_identificacion", idType, "identificacion", idNumber,
                "telefono", phone, "banco", bank, "monto", amount));
    }

    /** A support agent's reply in a user's chat (the chat's other side). */
    public synchronized void reply(String userId, String text) {
        chats.computeIfAbsent(userId, k -> new ArrayList<>()).add(obj("id_mensaje", seq++, "de", "soporte",
                "mensaje", text, "texto", "", "foto", "", "fecha", now(), "leido", false));
    }

    // ---- https: CONNECT from the JVM's https proxy setting, TLS with keytool's key pairs, then the http server -----

    private static final Map<String, SSLContext> KEYS = new HashMap<>(); // host -> its key pair (made once a JVM)
    private static final Set<Certificate> MADE = new HashSet<>();

    /** The port that takes CONNECT (the app JVM's -Dhttps.proxyPort). */
    public int tlsPort() {
        return tunnels.getLocalPort();
    }

    /** A socket factory that trusts the certificates the stand-in made and no other (for the app's JVM). */
    public static SSLSocketFactory trust() {
        X509TrustManager own = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                checkServerTrusted(chain, type);
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                synchronized (KEYS) {
                    if (!MADE.contains(chain[0])) throw new CertificateException("not the stand-in's certificate");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{own}, null);
            return tls.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void tunnels(int port) throws IOException {
        tunnels = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!tunnels.isClosed()) {
                try {
                    Socket client = tunnels.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    /** "CONNECT host:443", then TLS as that host, the plain request piped to the http server, its answer piped back. */
    private void tunnel(Socket client) {
        try (client; Socket plain = new Socket(InetAddress.getLoopbackAddress(), port())) {
            InputStream in = client.getInputStream();
            String[] request = line(in).split(" ");
            while (!line(in).isEmpty()) ; // the CONNECT headers
            if (!request[0].equals("CONNECT") || request.length < 2) return;
            String host = request[1].replaceAll(":\\d+$", "");
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket tls = (SSLSocket) keyFor(host).getSocketFactory().createSocket(client, host, client.getPort(), true);
            tls.setUseClientMode(false);
            daemon(() -> pipe(plain, tls));
            pipe(tls, plain);
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            // the client went away, or no key pair could be made: the app sees its connection fail
        }
    }

    private static SSLContext keyFor(String host) throws IOException, GeneralSecurityException, InterruptedException {
        synchronized (KEYS) {
            if (KEYS.containsKey(host)) return KEYS.get(host);
            Path store = Files.createTempFile("stand-in-", ".p12");
            try {
                Files.delete(store);
                Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "stand-in",
                        "-alias", "host", "-keyalg", "EC", "-validity", "2", "-dname", "CN=" + host,
                        "-ext", "SAN=" + (host.matches("[\\d.]+") ? "ip:" : "dns:") + host).redirectErrorStream(true).start();
                keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
                if (keytool.waitFor() != 0) throw new IOException("keytool made no key pair for " + host);
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(store)) {
                    keys.load(in, "stand-in".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, "stand-in".toCharArray());
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                MADE.add(keys.getCertificate("host"));
                KEYS.put(host, tls);
                return tls;
            } finally {
                Files.deleteIfExists(store);
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** Copies one way until either side closes, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in tunnel");
        t.setDaemon(true);
        t.start();
    }

    // ---- HTTP --------------------------------------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // A proxied request carries the absolute URL; its path names the endpoint whatever the host.
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
            Map<String, String> form = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), form);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
            for (int i = 1; i <= 6; i++) { // the poster texts travel as request headers (BytesRequest)
                String h = ex.getRequestHeaders().getFirst("cartel" + i);
                if (h != null) form.put("cartel" + i, new String(h.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                received.computeIfAbsent(name, k -> new ArrayList<>()).add(form);
                reply = dispatch(name, form, host == null ? "localhost" : host);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, obj("codigo", 500, "mensaje", "Error del servidor: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(String name, Map<String, String> f, String host) {
        switch (name) {
            // app, licence, profile (ws/)
            case "verificarDesbloqueo": return verificarDesbloqueo(f);
            case "buscarActualizacion": return buscarActualizacion(f);
            case "adquirirLicencia":
            case "infoRenovacionLicencia":
            case "miLicencia":
            case "transferirLicencia":
                return json(403, obj("codigo", 403, "mensaje",
                        "Este servidor no vende, renueva ni transfiere licencias."));
            case "reportarPagoLicencia": return report("licencia", f);
            case "guardarNombre": return guardarNombre(f);
            case "encuesta": return encuesta(f);
            case "c1": case "c2": case "c3": case "c4": case "c5": case "c6": return cartel(name, f);
            case "enlaceDePago": return enlaceDePago(f, host);
            case "enlacesDePago": return ok(array(linkRows(get(f, "cc"), get(f, "orden"))));
            case "enlaceDePagoOrd": return enlaceDePagoOrd(f);
            case "enlaceDePagoBorrar": return enlaceDePagoBorrar(f);
            case "mensajes": return mensajes(f);
            case "enviarMensaje":
            case "subirFoto": return enviarMensaje(f);
            case "marcarLeidos": return marcarLeidos(f);
            case "testDeConexion": return ok(obj("codigo", 200, "mensaje", "Conexión exitosa con el servidor."));
            case "actualizarUsuario": return actualizarUsuario(f);
            // backups (wspmsms/)
            case "subirRespaldo": return subirRespaldo(f);
            case "bajarRespaldo": return bajarRespaldo(f);
            // PDS (wspds/)
            case "ajustesTyc": return ok(array(Arrays.asList(settings.get("comisiones").split(";"))));
            case "solicitarCodigo": return solicitarCodigo(f);
            case "registro2": return registro2(f);
            case "iniciarSesion": return iniciarSesion(f, false);
            case "iniciarSesionBiometrico": return iniciarSesion(f, true);
            case "conectado": return conectado(f);
            case "recuperar": return recuperar(f);
            case "cambiarContrasena": return cambiarContrasena(f);
            case "cambiarGun":
            case "cambiarCis": return cambiarOpcion(name, f);
            case "solicitarCodigo2": return solicitarCodigo2(f);
            case "actualizarPerfil": return actualizarPerfil(f);
            case "cerrarSesion": return cerrarSesion(f);
            case "cargarServicios": return cargarServicios(f);
            case "recargar":
            case "recharge": return recargar(f);
            case "movilnet_cs": return movilnet(f);
            case "movimientos": return movimientos(f);
            case "transferirSaldo": return transferirSaldo(f);
            case "reportar": return report("pds", f);
            case "programaciones": return ok(array(schedulesOf(f)));
            case "programacion": return programacion(f, null);
            case "actualizarProgramacion": return programacion(f, get(f, "id"));
            case "eliminarProgramacion": return eliminarProgramacion(f);
            case "compartirDatos": return compartirDatos(f);
            case "recibirDatos": return recibirDatos(f);
            default:
                return json(404, obj("codigo", 404, "mensaje", "Servicio desconocido: " + name));
        }
    }

    // ---- app start, names, polls, licence ------------------------------------------------------------------------

    private Reply verificarDesbloqueo(Map<String, String> f) {
        String cc = get(f, "cc");
        if (cc.isEmpty()) return ok(obj("codigo", 400, "mensaje", "Falta el código de usuario."));
        return blocked.contains(cc)
                ? ok(obj("codigo", 403, "mensaje", "El dispositivo sigue bloqueado."))
                : ok(obj("codigo", 200, "mensaje", "Dispositivo desbloqueado."));
    }

    private Reply buscarActualizacion(Map<String, String> f) {
        String cc = get(f, "cc");
        Map<String, Object> order = orders.remove(cc);
        String shortcut = get(f, "atajo_pendiente");
        if (order == null && !shortcut.isEmpty()) { // a pending shortcut that names one of the payment links
            for (Map.Entry<String, List<Map<String, Object>>> e : links.entrySet())
                for (Map<String, Object> l : e.getValue())
                    if (shortcut.equals(l.get("code")))
                        order = obj("nombre", names.getOrDefault(e.getKey(), ""), "tipo_identificacion",
                                l.get("tipo_documento"), "identificacion", l.get("documento"),
                                "telefono", l.get("telefono"), "banco", l.get("banco"), "monto", l.get("monto"));
        }
        int version = (int) num(get(f, "version"));
        // No "codigo" status here: under this endpoint "codigo" is the licence key, which this server never grants.
        return ok(obj("actualizacion", version < (int) num(settings.get("version")) ? 1 : 0,
                "precios", settings.get("precios"),
                "cuenta_pago", settings.get("cuenta_pago"),
                "codigo", "",
                "bloqueado", blocked.contains(cc) ? 1 : 0,
                "telefono_soporte", settings.get("telefono_soporte"),
                "tipo_licencia", -1,
                "dias_restantes", 0,
                "orden", order == null ? obj() : order));
    }

    private Reply guardarNombre(Map<String, String> f) {
        String cc = get(f, "cc"), name = get(f, "nombre");
        if (cc.isEmpty() || name.isEmpty()) return ok(obj("codigo", 400, "mensaje", "Faltan datos."));
        names.put(cc, name);
        return ok(obj("codigo", 200, "mensaje", "Nombre guardado."));
    }

    private Reply encuesta(Map<String, String> f) {
        String id = get(f, "id"), answer = get(f, "respuesta");
        if (id.isEmpty() || answer.isEmpty()) return ok(obj("codigo", 400, "mensaje", "Respuesta vacía."));
        polls.computeIfAbsent(id, k -> new ArrayList<>()).add(answer);
        return ok(obj("codigo", 200, "mensaje", "Respuesta registrada.", "respuestas", polls.get(id).size()));
    }

    private Reply report(String kind, Map<String, String> f) {
        double amount = num(get(f, "monto"));
        if (!(amount > 0) || get(f, "referencia").isEmpty())
            return ok(obj("codigo", 500, "mensaje", "El reporte necesita monto y referencia."));
        Map<String, String> r = new LinkedHashMap<>(f);
        r.put("tipo_reporte", kind);
        r.put("estado", "pendiente");
        pending.add(r);
        User u = kind.equals("pds") ? session(f) : null; // listed in the wallet as pending, nothing credited
        if (u != null) u.movs.add(movement("Pendiente de verificación", amount, 0, get(f, "servicio"), 2,
                get(f, "referencia"), "Reporte de pago"));
        return ok(obj("codigo", 200, "mensaje", "Reporte recibido. Queda pendiente de verificación; "
                + "no se ha acreditado nada."));
    }

    private Reply actualizarUsuario(Map<String, String> f) {
        phones.put(get(f, "cc"), get(f, "telefono_usuario"));
        return ok(obj("codigo", 200, "mensaje", "Datos actualizados."));
    }

    private Reply cartel(String name, Map<String, String> f) {
        int n = Integer.parseInt(name.substring(1));
        List<String> texts = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            String t = get(f, "cartel" + i);
            if (t.isEmpty()) return json(400, obj("codigo", 400, "mensaje", "Falta el texto del cartel " + i));
            texts.add(t);
        }
        return new Reply(200, "application/pdf", pdf(texts));
    }

    // ---- payment links, chat, backups -----------------------------------------------------------------------

    private Map<String, Object> newLink(String owner, Map<String, String> f, String amountField) {
        Map<String, Object> l = obj("id", seq++, "code", hex(4), "tipo_documento", get(f, "tipo_documento"),
                "documento", get(f, "documento"), "telefono", get(f, "telefono"), "banco", get(f, "banco"),
                "monto", num(get(f, amountField)), "fecha", now(), "usos", 0);
        links.computeIfAbsent(owner, k -> new ArrayList<>()).add(l);
        return l;
    }

    private boolean linkValid(Map<String, String> f, String amountField) {
        return num(get(f, amountField)) > 0 && !get(f, "documento").isEmpty() && !get(f, "telefono").isEmpty();
    }

    private Reply enlaceDePago(Map<String, String> f, String host) {
        if (!linkValid(f, "monto")) return ok(obj("estado", 400, "mensaje", "Datos de cobro incompletos."));
        Map<String, Object> l = newLink(get(f, "token_fcm"), f, "monto");
        return ok(obj("estado", 200, "url", "http://" + host + "/pago/" + l.get("code")));
    }

    private Reply enlaceDePagoOrd(Map<String, String> f) {
        if (get(f, "cc").isEmpty() || !linkValid(f, "monto"))
            return ok(obj("estado", 400, "mensaje", "Datos de cobro incompletos."));
        newLink(get(f, "cc"), f, "monto");
        return ok(obj("estado", 200, "enlaces", linkRows(get(f, "cc"), get(f, "orden"))));
    }

    private Reply enlaceDePagoBorrar(Map<String, String> f) {
        List<Map<String, Object>> own = links.getOrDefault(get(f, "cc"), new ArrayList<>());
        if (!own.removeIf(l -> l.get("code").equals(get(f, "id_enlace"))))
            return ok(obj("estado", 404, "mensaje", "Enlace desconocido."));
        return ok(obj("estado", 200, "enlaces", linkRows(get(f, "cc"), get(f, "orden"))));
    }

    /** Rows "id;code;payee id;amount;phone;bank;amount;description;uses" (SmsRecord's order), sorted as asked. */
    private List<Object> linkRows(String owner, String order) {
        List<Map<String, Object>> own = new ArrayList<>(links.getOrDefault(owner, List.of()));
        Comparator<Map<String, Object>> by = order.startsWith("monto")
                ? Comparator.comparingDouble(l -> (Double) l.get("monto"))
                : Comparator.comparingLong(l -> (Long) l.get("id"));
        own.sort(order.toUpperCase(Locale.ROOT).endsWith("DESC") ? by.reversed() : by);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> l : own) {
            String payee = l.get("tipo_documento") + "-" + l.get("documento");
            String amount = money((Double) l.get("monto"));
            rows.add(String.join(";", String.valueOf(l.get("id")), (String) l.get("code"), payee, amount,
                    (String) l.get("telefono"), (String) l.get("banco"), amount,
                    "Cobro de Bs " + amount + " a " + payee, String.valueOf(l.get("usos"))));
        }
        return rows;
    }

    private Reply mensajes(Map<String, String> f) {
        List<Object> unread = new ArrayList<>();
        for (Map<String, Object> m : chats.getOrDefault(get(f, "cc"), List.of()))
            if ("soporte".equals(m.get("de")) && !(Boolean) m.get("leido")) unread.add(m);
        return ok(array(unread));
    }

    private Reply enviarMensaje(Map<String, String> f) {
        String cc = get(f, "cc");
        if (cc.isEmpty() || (get(f, "mensaje").isEmpty() && get(f, "foto").isEmpty()))
            return json(400, obj("codigo", 400, "mensaje", "Mensaje vacío."));
        long id = seq++;
        chats.computeIfAbsent(cc, k -> new ArrayList<>()).add(obj("id_mensaje", id, "de", "usuario",
                "mensaje", get(f, "mensaje"), "texto", get(f, "texto"), "foto", get(f, "foto"),
                "pie", get(f, "pie"), "telefono", get(f, "telefono"), "fecha", now(), "leido", true));
        return ok(obj("codigo", 200, "id_mensaje", id, "mensaje", "Mensaje recibido."));
    }

    private Reply marcarLeidos(Map<String, String> f) {
        Set<String> ids = new HashSet<>(Arrays.asList(get(f, "id_mensajes").split(",")));
        int n = 0;
        for (Map<String, Object> m : chats.getOrDefault(get(f, "cc"), List.of()))
            if (ids.contains(String.valueOf(m.get("id_mensaje")))) {
                m.put("leido", true);
                n++;
            }
        return ok(obj("codigo", 200, "mensaje", n + " mensajes leídos."));
    }

    private Reply subirRespaldo(Map<String, String> f) {
        if (get(f, "cc").isEmpty() || get(f, "contenido").isEmpty())
            return json(400, obj("mensaje", "Respaldo vacío."));
        backups.put(get(f, "cc"), get(f, "contenido"));
        return ok(obj("codigo", 200, "mensaje", "Respaldo guardado en el servidor."));
    }

    private Reply bajarRespaldo(Map<String, String> f) {
        String content = backups.get(get(f, "cc"));
        return content == null ? json(404, obj("mensaje", "No hay respaldo para este usuario."))
                : ok(obj("codigo", 200, "contenido", content));
    }

    // ---- PDS accounts ---------------------------------------------------------------------------------------

    private User find(String who) {
        if (who == null || who.isEmpty()) return null;
        for (User u : users.values())
            if (who.equals(u.cedula) || who.equalsIgnoreCase(u.correo) || who.equals(u.codigo) || who.equals(u.telefono))
                return u;
        return null;
    }

    /** The user whose open session the form names: by its token, by user and password or device, or by device. */
    private User session(Map<String, String> f) {
        for (String k : TOKEN) {
            String t = get(f, k);
            if (!t.isEmpty()) for (User u : users.values()) if (u.open && t.equals(u.token)) return u;
        }
        String who = get(f, USER), pass = get(f, PASS), dev = get(f, DEVICE);
        User u = find(who);
        if (u != null) return u.open && (pass.equals(u.clave) || dev.equals(u.device)) ? u : null;
        if (who.isEmpty() && !dev.isEmpty())
            for (User v : users.values()) if (v.open && dev.equals(v.device)) return v;
        return null;
    }

    private Reply solicitarCodigo(Map<String, String> f) {
        String cedula = get(f, "cedula");
        if (!cedula.matches("[A-Za-z]?-?\\d{5,10}")) return ok(obj("codigo", 400, "mensaje", "Cédula no válida."));
        if (users.containsKey(cedula)) return ok(obj("codigo", 409, "mensaje", "Esta cédula ya está registrada."));
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(cedula, code);
        return ok(obj("codigo", 200, "campo_orden_registrado", code,
                "mensaje", "Te enviamos el código de registro " + code + "."));
    }

    private Reply registro2(Map<String, String> f) {
        String cedula = get(f, "cedula"), code = codes.get(cedula), given = get(f, "codigo_sms", "forma_codigo");
        if (code == null || (!given.isEmpty() && !given.equals(code)))
            return ok(obj("codigo", 403, "mensaje", "Primero solicita un código de registro para esta cédula."));
        String nombres = get(f, "no_vacio", "nombres"), apellidos = get(f, "forma_atributo_apellidos", "apellidos");
        String clave = get(f, PASS);
        if (nombres.isEmpty() || apellidos.isEmpty() || clave.length() < 4)
            return ok(obj("codigo", 400, "mensaje", "Faltan nombres, apellidos o una clave de 4 caracteres o más."));
        codes.remove(cedula);
        User u = new User();
        u.cedula = cedula;
        u.nombres = nombres;
        u.apellidos = apellidos;
        u.clave = clave;
        u.codigo = "P" + cedula;
        users.put(cedula, u);
        return ok(obj("codigo", 200, "mensaje", "Registro exitoso. Tu código PDS es " + u.codigo + "."));
    }

    private Reply iniciarSesion(Map<String, String> f, boolean biometric) {
        User u = find(get(f, USER));
        boolean valid = u != null && (biometric ? !u.tab.isEmpty() && u.tab.equals(get(f, "tab"))
                : u.clave.equals(get(f, PASS)));
        if (!valid) return ok(obj("codigo", 401, "mensaje", "Usuario o clave incorrectos."));
        u.open = true;
        u.token = hex(16);
        if (!biometric) u.tab = hex(8);
        u.device = get(f, DEVICE);
        Map<String, Object> user = pdsData(u);
        user.putAll(obj("cambiar_clave", 0, "validado", 1, "bloqueado", 0, "dispositivo", 1,
                "origen", get(f, "origen"), "verificado", 1, "estado", "activo", "codigo_pds", u.codigo,
                "referido", "", "mensaje_compartir", "Únete a PDS con mi código " + u.codigo, "ofertas", 1,
                "notificaciones", 1, "token", u.token));
        Map<String, Object> status = pdsData(u);
        status.putAll(obj("status_sesion_usuario_atributo_ocupado", 0, "status_sesion_atributo_permitirvarios", 1,
                "status_sesion_atributo_usuarionuevo", 0, "status_sesion_atributo_valida", 1,
                "activa_pds_seguridad", get(f, "activa_pds_seguridad"), "status_atributo_balance_oculto", 0,
                "status_atributo_tiempo_borrado", "0", "msg_adquiere_token_con_contactos", "",
                "msg_adquiere_token_sin_contactos", "", "msg_cancelar_adquisicion_con_contactos", "",
                "msg_cancelar_adquisicion_sin_contactos", "", "status_atributo_mostrar_ayuda", 1,
                "status_banancuentasnohabilitadasnousuernuevo", 0, "status_intentos_estrellas", 3,
                "status_atributo_log_bf", 10000, "token", u.token));
        // One answer for both callers: PdsLoginActivity (tab, nombre, usuario{...}) and PdsRegistroActivity
        // (names, surnames, status_attr_usuario{...}).
        return ok(obj("codigo", 200, "mensaje", "", "tab", u.tab, "nombre", u.nombres + " " + u.apellidos,
                "usuario", user, "no_vacio", u.nombres, "forma_atributo_apellidos", u.apellidos,
                "status_attr_usuario", status));
    }

    /** What the PDS screens read about a user and its services (conectado's pds, login's user, cargarServicios). */
    private Map<String, Object> pdsData(User u) {
        return obj("bloqueado", 0, "requiere_login", 0, "activo", 1, "requiere_actualizacion", 0,
                "servicio_habilitado", 1, "cuenta_pago", settings.get("cuenta_pago"), "mostrar_intro", 0,
                "saldo", money(u.saldo), "nombres", u.nombres + " " + u.apellidos, "documento", u.cedula,
                "telefono_pds", u.telefono, "correo", u.correo, "notificaciones_pds", 1, "qr_habilitado", 1,
                "monto_minimo", 1, "monto_maximo", 10000, "mensaje", "",
                "ayuda", money(u.saldo), "billetera", money(u.saldo), "telefonos", u.telefono, "tipo_cuenta", "", "titular",
                u.nombres + " " + u.apellidos, "mostrar_no_volver", 0, "mostrar_app_banco", 0, "regex_banco", ".*",
                "precio_banco", 0, "precio_preguntas", 0, "servicios", services);
    }

    private Reply conectado(Map<String, String> f) {
        User u = session(f);
        if (u == null) return ok(obj("codigo", 200, "pds_disponible", 1, "pds", obj("bloqueado", 0,
                "requiere_login", 1, "mensaje", "Inicia sesión de nuevo.")));
        return ok(obj("codigo", 200, "pds_disponible", 1, "pds", pdsData(u)));
    }

    private Reply recuperar(Map<String, String> f) {
        User u = find(get(f, "correo", "cedula", "usuario"));
        String clave = get(f, "contrasena_pds", "clave");
        if (u == null) return ok(obj("codigo", 404, "texto_sms", "", "mensaje", "Usuario desconocido."));
        if (clave.length() < 4) return ok(obj("codigo", 400, "texto_sms", "", "mensaje", "La clave nueva es muy corta."));
        u.clave = clave;
        u.open = false;
        return ok(obj("codigo", 200, "texto_sms", "PDS CLAVE " + u.codigo,
                "mensaje", "Clave cambiada. Inicia sesión con tu clave nueva."));
    }

    private User profileUser(Map<String, String> f) {
        User u = session(f);
        return u != null ? u : find(get(f, "usuario_bp", "celular"));
    }

    private Reply cambiarContrasena(Map<String, String> f) {
        User u = profileUser(f);
        if (u == null) return ok(obj("codigo", 401, "mensaje", "Sesión desconocida."));
        if (!u.clave.equals(get(f, "clave_actual"))) return ok(obj("codigo", 403, "mensaje", "Clave actual errada."));
        if (get(f, "clave_nueva").length() < 4) return ok(obj("codigo", 400, "mensaje", "Clave nueva muy corta."));
        u.clave = get(f, "clave_nueva");
        return ok(obj("codigo", 200, "mensaje", "Clave cambiada."));
    }

    private Reply cambiarOpcion(String name, Map<String, String> f) {
        User u = profileUser(f);
        if (u == null) return ok(obj("codigo", 401, "mensaje", "Sesión desconocida."));
        String v = get(f, "estado");
        boolean on = v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("activo");
        if (name.equals("cambiarGun")) u.gun = on; else u.cis = on;
        return ok(obj("codigo", 200, "mensaje", on ? "Opción activada." : "Opción desactivada."));
    }

    private Reply solicitarCodigo2(Map<String, String> f) {
        String phone = get(f, "celular");
        if (!phone.matches("0\\d{10}")) return ok(obj("codigo", 400, "mensaje", "Número de teléfono no válido."));
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(phone, code);
        return ok(obj("codigo", 200, "codigo_verificacion", code, "mensaje", "Código enviado al " + phone + "."));
    }

    private Reply actualizarPerfil(Map<String, String> f) {
        User u = session(f);
        if (u == null) return ok(obj("codigo", 401, "mensaje", "Sesión desconocida."));
        if (!get(f, "celular").isEmpty()) u.telefono = get(f, "celular");
        // the profile screen hands over the e-mail and the phone under these two names
        if (!get(f, "fanb_ec_tipo_documento", "banco").isEmpty()) u.correo = get(f, "fanb_ec_tipo_documento", "banco");
        if (!get(f, "cuenta").isEmpty()) u.telefono = get(f, "cuenta");
        return ok(obj("codigo", 200, "mensaje", "Perfil actualizado."));
    }

    private Reply cerrarSesion(Map<String, String> f) {
        User u = session(f);
        if (u == null) return ok(obj("codigo", 401, "mensaje", "Sesión desconocida."));
        u.open = false;
        u.token = "";
        return ok(obj("codigo", 200, "mensaje", "Sesión cerrada."));
    }

    private Reply cargarServicios(Map<String, String> f) {
        User u = session(f);
        if (u == null) return ok(obj("error", 0, "cerrar_sesion", 1, "mensaje", "Tu sesión terminó."));
        Map<String, Object> r = pdsData(u);
        // PdsActivity goes on only with actualizar=1, reintentar=0 and tiene_banco=1.
        r.putAll(obj("codigo", 200, "error", 0, "cerrar_sesion", 0, "actualizar", 1, "reintentar", 0,
                "tiene_banco", 1, "banco", u.banco));
        return ok(r);
    }

    // ---- PDS money ------------------------------------------------------------------------------------------

    private Map<String, Object> serviceOf(String code) {
        for (Map<String, Object> s : services) if (s.get("servicio").equals(code)) return s;
        return null;
    }

    private Reply recargar(Map<String, String> f) {
        User u = session(f);
        if (u == null) return ok(obj("codigo", 401, "mensaje", "Sesión desconocida. Inicia sesión en PDS."));
        Map<String, Object> s = serviceOf(get(f, "servicio"));
        if (s == null || (Double) s.get("maximo") == 0)
            return ok(obj("codigo", 404, "mensaje", "Servicio desconocido: " + get(f, "servicio")));
        String number = get(f, NUMBER);
        double total = num(get(f, AMOUNT)), fee = (Double) s.get("tasa");
        double max = Math.max((Double) s.get("maximo"), (Double) s.get("comision"));
        // The app sends the amount with its fee, the total rounded up to the cent: the amount is the one below it.
        double amount = Math.floor(total / (1 + fee) * 100 + 1e-6) / 100;
        if (number.isEmpty() || !(amount >= (Double) s.get("minimo") && amount <= max))
            return ok(obj("codigo", 400, "mensaje", String.format(Locale.ROOT,
                    "El monto debe estar entre %s y %s.", money((Double) s.get("minimo")), money(max))));
        if (total > u.saldo + 1e-9)
            return ok(obj("codigo", 402, "mensaje", "Saldo insuficiente: tienes Bs " + money(u.saldo) + "."));
        u.saldo -= total;
        u.movs.add(movement("Procesado", amount, fee, (String) s.get("servicio"), 1, number,
                "Pago " + s.get("nombre") + " " + number));
        String to = number.contains("|") ? number.replaceAll("^\\d{4}(\\d+)\\|(\\d+)$", "a la cédula $1 (teléfono $2)")
                : (number.matches("[VEJPG]\\d+") ? "a la cédula " : "al número ") + number;
        return ok(obj("codigo", 200, "mensaje", String.format(Locale.GERMANY, "Pago de %s por Bs. %,.2f %s procesado.",
                s.get("nombre"), amount, to),
                "saldo", money(u.saldo)));
    }

    private Reply movilnet(Map<String, String> f) {
        String number = get(f, NUMBER);
        if (!number.matches("04(16|26)\\d{7}")) return ok(obj("codigo", 404, "mensaje", "Número Movilnet no válido."));
        double paid = 0;
        String holder = "";
        for (User u : users.values())
            for (Map<String, Object> m : u.movs)
                if (number.equals(m.get("tipo"))) {
                    paid += num((String) m.get("monto"));
                    holder = u.nombres + " " + u.apellidos;
                }
        return ok(obj("codigo", 200, "deuda", money(paid), "titular", holder, "plan", "Movilnet"));
    }

    // A wallet row as MovementsFragment reads it: fecha the status, codigo_destino the heading (date and time),
    // cantidad the fee rate, bonos the movement type, capex 1 done / 0 pending / 2 not debited, tipo the number or
    // the other user's cédula.
    private Map<String, Object> movement(String status, double amount, double rate, String type, int done,
                                         String who, String label) {
        return obj("id", seq++, "fecha", status, "codigo_destino", now(), "monto", money(amount),
                "cantidad", String.valueOf(rate), "bonos", type, "capex", done, "tipo", who, "etiqueta", label);
    }

    private Map<String, Object> movementsOf(User u) {
        List<Object> list = new ArrayList<>(u.movs);
        Collections.reverse(list);
        return obj("codigo", 200, "mensaje", "", "limite_maximo", money(u.saldo),
                "datos_comision", settings.get("comisiones"), "puede_recargar", 1, "puede_transferir", 1,
                "porcentaje_bono", "0", "mensaje_extra", "", "datos", list);
    }

    private Reply movimientos(Map<String, String> f) {
        User u = session(f);
        return u == null ? ok(obj("codigo", 401, "mensaje", "Sesión desconocida.")) : ok(movementsOf(u));
    }

    private Reply transferirSaldo(Map<String, String> f) {
        User u = session(f);
        if (u == null) return ok(obj("codigo", 401, "mensaje", "Sesión desconocida."));
        User to = find(get(f, "codigo_destino"));
        double total = num(get(f, "monto")), rate = num(settings.get("comisiones").split(";")[0]);
        double amount = Math.round(total / (1 + rate) * 100) / 100.0; // the app sends the amount with its commission
        if (to == null || to == u) return ok(obj("codigo", 404, "mensaje", "Destinatario desconocido."));
        if (!(amount > 0)) return ok(obj("codigo", 400, "mensaje", "Monto no válido."));
        if (total > u.saldo + 1e-9) return ok(obj("codigo", 402, "mensaje", "Saldo insuficiente."));
        u.saldo -= total;
        to.saldo += amount;
        u.movs.add(movement("Procesado", amount, rate, "transferencia", 1, to.cedula, "Transferencia a " + to.codigo));
        to.movs.add(movement("Procesado", amount, 0, "transferenciaRecibida", 1, u.cedula, "Transferencia de " + u.codigo));
        return ok(obj("codigo", 200, "mensaje", String.format(Locale.GERMANY, "Transferiste Bs. %,.2f al usuario %s.", amount, to.cedula),
                "datos", movementsOf(u)));
    }

    // ---- scheduled payments, shared frequents ----------------------------------------------------------------

    private List<Object> schedulesOf(Map<String, String> f) {
        User u = session(f);
        if (u == null) u = find(get(f, "cedula"));
        String cc = get(f, "cc"), cedula = u != null ? u.cedula : get(f, "cedula");
        List<Object> own = new ArrayList<>();
        for (Map<String, Object> s : schedules)
            if ((!cc.isEmpty() && cc.equals(s.get("cc"))) || (!cedula.isEmpty() && cedula.equals(s.get("cedula"))))
                own.add(s);
        return own;
    }

    private Reply programacion(Map<String, String> f, String id) {
        Map<String, Object> s = null;
        if (id != null) {
            for (Map<String, Object> x : schedules) if (String.valueOf(x.get("id")).equals(id)) s = x;
            if (s == null) return ok(obj("codigo", 404, "mensaje", "Programación desconocida."));
        }
        double amount = num(get(f, AMOUNT));
        String operator = get(f, "operador", "servicio");
        if (!(amount > 0) || serviceOf(operator) == null || get(f, "tipo").isEmpty())
            return ok(obj("codigo", 400, "mensaje", "Faltan el tipo, el servicio o un monto válido."));
        if (s == null) {
            User u = session(f);
            s = obj("id", seq++, "cc", get(f, "cc"), "cedula", u != null ? u.cedula : "", "fecha", now(),
                    "id_trx", "", "id_url", 0, "tarifa", String.valueOf(serviceOf(operator).get("tasa")));
            schedules.add(s);
        }
        s.putAll(obj("tipo", get(f, "tipo").startsWith("S") || num(get(f, "tipo")) == 1 ? 1 : 0, "dias", (int) num(get(f, "dias")),
                "dia_fijo", get(f, "dia_fijo"), "momento", get(f, "momento"),
                "destacado", get(f, "destacado").startsWith("S") || num(get(f, "destacado")) == 1 ? 1 : 0, "operador", operator, "servicio", operator, "banco", operator,
                "observacion", get(f, "observacion"), "numero", get(f, "observacion"), "celular", get(f, "observacion"),
                "entero", get(f, AMOUNT), "monto", (int) Math.round(amount), "activo", get(f, "activo").startsWith("S") || num(get(f, "activo")) == 1 ? 1 : 0));
        return ok(obj("codigo", 200, "mensaje", id == null ? "Pago programado." : "Programación actualizada."));
    }

    private Reply eliminarProgramacion(Map<String, String> f) {
        String id = get(f, "id");
        Map<String, Object> gone = null;
        for (Map<String, Object> s : schedules) if (String.valueOf(s.get("id")).equals(id)) gone = s;
        if (gone == null) return ok(obj("codigo", 404, "mensaje", "Programación desconocida."));
        schedules.remove(gone);
        Map<String, String> owner = new HashMap<>(f);
        owner.putIfAbsent("cc", String.valueOf(gone.get("cc")));
        owner.putIfAbsent("cedula", String.valueOf(gone.get("cedula")));
        return ok(obj("codigo", 200, "mensaje", "Programación eliminada.", "programaciones", schedulesOf(owner)));
    }

    private Reply compartirDatos(Map<String, String> f) {
        String data = get(f, "datos");
        if (data.isEmpty()) return ok(obj("estado", 400, "mensaje", "No hay datos que compartir."));
        String code = String.format("%06d", random.nextInt(1_000_000)); // the app accepts six digits only
        shared.put(code, data);
        return ok(obj("estado", 200, "mensaje", "Código para recibir tus datos: " + code, "codigo", code));
    }

    private Reply recibirDatos(Map<String, String> f) {
        String data = shared.get(get(f, "codigo").trim().toUpperCase(Locale.ROOT));
        return data == null ? ok(obj("estado", 404, "mensaje", "Código desconocido."))
                : ok(obj("estado", 200, "datos", data, "mensaje", "Datos recibidos."));
    }

    // ---- small helpers: forms, numbers, JSON, PDF --------------------------------------------------------------

    private static String get(Map<String, String> f, String... names) {
        for (String n : names) {
            String v = f.get(n);
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    /** Parses "103.0", "1.234,50" or "1234,5"; NaN when it is no number. */
    static double num(String s) {
        if (s == null) return Double.NaN;
        s = s.trim().replace(" ", "");
        if (s.contains(",")) s = s.replace(".", "").replace(",", ".");
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> array(Collection<?> c) {
        return new ArrayList<>(c);
    }

    private static Reply ok(Object body) {
        return json(200, body);
    }

    private static Reply json(int status, Object body) {
        StringBuilder sb = new StringBuilder();
        write(sb, body);
        return new Reply(status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object x : (Collection<?>) o) {
                sb.append(sep);
                write(sb, x);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** A small PDF: one page per poster, its comma-separated fields one per line. */
    static byte[] pdf(List<String> posters) {
        List<String> objects = new ArrayList<>();
        int pages = posters.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder text = new StringBuilder("BT /F1 20 Tf 24 TL 60 760 Td (Pago movil) Tj /F1 14 Tf");
            for (String line : posters.get(i).split(","))
                text.append(" T* (").append(line.trim().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                        .append(") Tj");
            text.append(" ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >>"
                    + " /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
                    + text + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
