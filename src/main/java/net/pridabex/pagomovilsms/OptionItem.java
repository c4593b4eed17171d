package net.pridabex.pagomovilsms;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class OptionItem
{
    private final String NAME, CODE;

    OptionItem(String name, String code)
    {
        NAME = name;
        CODE = code;
    }

    static List loadEntries(Context context, int namesResID, int codesResID)
    {
        List RETURN = new ArrayList();
        String[] names, codes;

        names = context.getResources().getStringArray(namesResID);
        codes = context.getResources().getStringArray(codesResID);

        for(int i = 0; i < names.length; i++)
        {
            RETURN.add(new OptionItem(names[i], codes[i]));
        }
        return RETURN;
    } // End of static List loadEntries(Context context, int namesResID, int codesResID)

    // RETURNS THE ORDINAL IN THE LIST OF THE OPTION MATCHING THE CORRESPONDING BANK CODE, OR 0 IF NONE MATCHES
    static int indexOfCode
    (
        List options, String code
    )
    {
        for(int i = 0; i < options.size(); i++)
        {
            if(((OptionItem)options.get(i)).CODE.equals(code))
                return i;
        }
        return 0;
    } // End of static int indexOfCode(List options, String code)

    static String nameForCode
    (
        List options, String code
    )
    {
        for(int i = 0; i < options.size(); i++)
        {
            if(((OptionItem)options.get(i)).CODE.equals(code))
            {
                return ((OptionItem)options.get(i)).NAME;
            }
        }
        return "";
    }

    static String[] namesOf(List options)
    {
        String[] RETURN = new String[options.size()];

        for(int i = 0; i < options.size(); i++)
        {
            RETURN[i] = ((OptionItem)options.get(i)).NAME;
        }
        return RETURN;
    } // End of static String[] namesOf(List options)

    String getName()
    {
        return NAME;
    }

    String getCode()
    {
        return CODE;
    }
} // End of class OptionItem
