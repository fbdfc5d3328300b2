/*
 * Looks up a string resource whose name is the given base name with the current app language from
 * Prefs appended.
 */
package com.meldenex.coloreal.android;

import android.content.Context;

public class ContentString {
    // sort of singleton
    public static ContentString get(Context context) { return App.get(context).getContentString(); }

    Context context;

    @Deprecated
    public ContentString(Context _context)
    {
        context = _context;
    }

    public String getContentString(String name)
    {
        // For example, a name of greeting with a language value of De looks up the resource
        // greetingDe; getIdentifier returns 0 when no such resource exists.
        String resourceName = name + Prefs.get(context).getAppLanguage();
        int resourceId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return context.getString(resourceId);
    }
}
