/*
 * Turns an install script into a list of adb command argument arrays. Each line is split on single
 * spaces. Lines whose first word begins with # are directives. All other lines are commands whose
 * #cachepath-prefixed words are rewritten to absolute paths under the app cache dir.
 */
package com.galvivel.wearstore.parser;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class InstallFileParser {
    private File file;
    private Context context;

    public InstallFileParser(final File file, final Context context) {
        this.file = file;
        this.context = context;
    }

    public List<String[]> parse() {
        try {
            Scanner myReader = new Scanner(file);
            List<String[]> data = new ArrayList<>();
            while (myReader.hasNextLine())
                data.add(myReader.nextLine().split(" "));
            myReader.close();

            List<String[]> commandsToRun = new ArrayList<>();
            for (String[] commands : data) {
                if (commands[0].startsWith("#")) {
                    switch (commands[0]) {
                        // Both waiting directives become a wait-for-device command; any other #
                        // line is dropped.
                        case "#waitinstall":
                        case "#waitreboot":
                            commandsToRun.add(new String[]{"wait-for-device"});
                        default:
                    }
                } else {
                    for (int i = 0; i < commands.length; i++) {
                        String piece = commands[i];
                        if (piece.startsWith("#")) {
                            switch (piece.split("/")[0]) {
                                // Only a word whose text before the first / is exactly #cachepath
                                // is rewritten, e.g. #cachepath/app.apk becomes the cache dir path
                                // followed by /app.apk.
                                case "#cachepath":
                                    String absoluteCachePath = context.getCacheDir().getAbsolutePath();
                                    commands[i] = absoluteCachePath + piece.substring("#cachepath".length());
                                default:
                                    break;
                            }
                        }
                    }
                    commandsToRun.add(commands);
                }
            }
            return commandsToRun;
        } catch (Exception ignored) {
        }
        // Any read error gives null rather than a partial list.
        return null;
    }
}
