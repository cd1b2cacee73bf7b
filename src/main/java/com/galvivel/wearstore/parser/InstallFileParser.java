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

            for (String[] commands : data) {
                if (commands[0].startsWith("#")) {
                    switch (commands[0]) {
                        case "#waitinstall":
                        case "#waitreboot":
                        default:
                    }
                } else {
                    for (String piece : commands) {
                        if (piece.startsWith("#")) {
                            switch (piece) {
                                case "#cachepath":
                                    String absoluteCachePath = context.getCacheDir().getAbsolutePath();
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            return data;
        } catch (Exception ignored) {
        }
        return null;
    }
}
