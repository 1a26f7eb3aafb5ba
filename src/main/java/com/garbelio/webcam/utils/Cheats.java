package com.garbelio.webcam.utils;

import android.util.Log;

/**
 * Debug commands given at launch: "set(Name,value)" stores a setting, "reset(Name)" clears it;
 * several commands are separated by ";". Unknown commands are logged and skipped.
 */
public final class Cheats {
    private Cheats() {
    }

    public static void run(Object host, String commands, int source, Object done) {
        // Each command runs on its own. An empty piece, such as after a trailing ";", is logged as
        // unknown.
        for (String line : commands.split(";")) runLine(line, source, done);
    }

    public static void runLine(String line, int source, Object done) {
        line = line.trim();
        // lastIndexOf lets a value contain ")", e.g. "set(Title,a(b))" gives args "Title,a(b)".
        int open = line.indexOf('('), close = line.lastIndexOf(')');
        if (open < 0 || close < open) {
            Log.w("Cheats", "Unknown command " + line);
            return;
        }
        String cmd = line.substring(0, open), args = line.substring(open + 1, close);
        int comma = args.indexOf(',');
        // Command names are case-sensitive. set needs a name before the comma; a name matching no
        // key changes nothing.
        if (cmd.equals("set") && comma > 0) {
            String name = args.substring(0, comma).trim(), value = args.substring(comma + 1).trim();
            // Any value other than "true" (in any case) stores false.
            for (PrefStore.BoolKey k : PrefStore.BoolKey.values())
                if (k.name().equals(name)) PrefStore.setBool(k, Boolean.parseBoolean(value));
            // A non-numeric value throws NumberFormatException, which also skips the commands
            // after it.
            for (PrefStore.IntKey k : PrefStore.IntKey.values())
                if (k.name().equals(name)) PrefStore.setInt(k, Integer.parseInt(value));
            for (PrefStore.StringKey k : PrefStore.StringKey.values())
                if (k.name().equals(name)) PrefStore.setString(k, value);
        } else if (cmd.equals("reset")) {
            // Removes the stored entry by its raw name, whether or not it is a known key.
            PrefStore.prefs().edit().remove(args.trim()).apply();
        } else {
            Log.w("Cheats", "Unknown command " + line);
        }
    }
}
