/*
 * Runs the app's services from the command line without a device: each ';'-separated command is
 * split into words and either copied as a file or turned into an explicit Intent. Every Intent is
 * started on one ServiceHost that is shared by all commands, so state left by earlier commands
 * carries into later ones. After each start, the broadcasts that command produced are printed with
 * their extras in key order.
 */
package com.elratec.djopoakusalah;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs the app's services in Robolectric with `am startservice`-style commands given in
 * -Dam and separated by ';' (-n service, -a action, -e KEY string, --ez KEY boolean, --ei KEY int,
 * --el KEY long), and prints each local broadcast that the app sends. `push LOCAL NAME` copies a
 * local file into the app's private files, as adb push would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        String commands = System.getProperty("am", "");
        ServiceHost host = new ServiceHost();
        for (String command : commands.split(";")) {
            List<String> words = new ArrayList<>();
            // Takes a double-quoted run without its quotes, or else any run of non-space
            // characters; for example `-e NAME "two words"` gives [-e, NAME, two words]. A quoted
            // value cannot itself contain a quote.
            Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
            while (matcher.find()) words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            // A blank command, such as the text after a trailing ';', has no words and is skipped.
            if (words.isEmpty()) continue;
            System.out.println("$ " + command.trim());
            // words[1] is the local source and words[2] the target name; Files.copy without
            // REPLACE_EXISTING throws if a file of that name is already there.
            if (words.get(0).equals("push")) {
                File target = RuntimeEnvironment.getApplication().getFileStreamPath(words.get(2));
                Files.copy(new File(words.get(1)).toPath(), target.toPath());
                continue;
            }
            host.start(intent(words));
            for (Intent broadcast : host.newBroadcasts()) {
                System.out.println("  " + broadcast.getAction());
                Bundle extras = broadcast.getExtras();
                if (extras == null) continue;
                // Copying the keys into a TreeSet prints them sorted, so the output does not
                // depend on the Bundle's internal order.
                for (String key : new TreeSet<>(extras.keySet())) {
                    System.out.println("      " + key + " = " + extras.get(key));
                }
            }
        }
    }

    private static Intent intent(List<String> words) {
        Intent intent = new Intent();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Options start after the word "startservice"; if that word is absent, indexOf returns -1
        // and parsing starts at the first word.
        for (int i = words.indexOf("startservice") + 1; i < words.size(); i++) {
            String option = words.get(i);
            if (option.equals("-n")) {
                // Strips a leading "package/" part; a name that then starts with '.' gets the app
                // package in front, so "x/.AudioCacheService" becomes pkg + ".AudioCacheService".
                // The component's package is always the app's own.
                String name = words.get(++i).replaceFirst("^[^/]*/", "");
                intent.setComponent(new ComponentName(pkg, name.startsWith(".") ? pkg + name : name));
            } else if (option.equals("-a")) {
                intent.setAction(words.get(++i));
            } else if (option.equals("-e")) {
                // Each ++i takes the next word, key first and then value; a missing value throws
                // IndexOutOfBoundsException.
                intent.putExtra(words.get(++i), words.get(++i));
            } else if (option.equals("--ez")) {
                intent.putExtra(words.get(++i), Boolean.parseBoolean(words.get(++i)));
            } else if (option.equals("--ei")) {
                intent.putExtra(words.get(++i), Integer.parseInt(words.get(++i)));
            } else if (option.equals("--el")) {
                intent.putExtra(words.get(++i), Long.parseLong(words.get(++i)));
            } else {
                // Any word that is not a known option stops the whole run, including commands
                // still to come.
                throw new IllegalArgumentException("unknown option " + option);
            }
        }
        return intent;
    }
}
