// Stand-in for FFmpegKit's entry point: runs the ffmpeg program found on the PATH.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class FFmpegKit {
    private FFmpegKit() {
    }

    /** Runs ffmpeg with the command's arguments and waits for it to end. */
    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(command);
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.add("-hide_banner");
        cmd.add("-nostdin");
        cmd.addAll(parseArguments(command));
        try {
            // Unlike FFmpegKit, which runs its bundled native ffmpeg inside the app's process,
            // this stub starts an ffmpeg program from the PATH. If none is found, start throws,
            // and the session ends FAILED with a null return code.
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            int rc = process.waitFor();
            session.complete(new ReturnCode(rc), out.toString(), null);
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            session.complete(null, "", trace.toString());
        }
        return session;
    }

    /** Splits a command line on spaces; single or double quotes keep an argument together. */
    static List<String> parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArg = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArg = true;
            } else if (c == ' ') {
                if (inArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            } else {
                current.append(c);
                inArg = true;
            }
        }
        if (inArg) args.add(current.toString());
        return args;
    }
}
