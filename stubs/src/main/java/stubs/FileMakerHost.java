/*
 * Runs the plug-in as a child JVM and plays the host's side of a binary pipe to it. The
 * constructor waits for IMALIVE, sends init and collects the functions the plug-in registers, and
 * execute then turns each console command into a frame such as doFunction. Every frame starts with
 * the thread, session and file ids from header and ends with the -1 byte from endMessage. While a
 * request runs, awaitFinished calls readFrame again and again: each callback is answered through
 * answer into a buffer and sent back as callbackResult, until a finished frame arrives. Values
 * cross the pipe only as long tokens into the shared tokens map, which put fills and nothing ever
 * empties.
 */
package stubs;

import com.nortetix.fmkit.CodeToChild;
import com.nortetix.fmkit.CodeToParent;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN for FileMaker and its native plug-in library, which can't be had here. It starts the
 * plug-in process (com.nortetix.fmkit.PipeChild) as a child JVM on this program's class path,
 * speaks the pipe protocol to it and plays FileMaker's side: it holds the values behind the
 * tokens it hands out (text, numbers, dates, times, timestamps, containers with their streams,
 * styles, SQL result rows, the clipboard) and answers every callback from them.
 *
 * <p>Usage: FileMakerHost [-api N] [-version TEXT] [-apptype N] [-log FILE] PLUGIN.jar, then one
 * command a line: a call {@code Name(arg; arg)} with text in double quotes, bare numbers and
 * field references {@code Table::Field}; {@code set Table::Field = value} (a container from a
 * file: {@code set Docs::File = file /path}); configure, idle [state], endsession, closefile,
 * quit. Settings (system properties): filemaker.filename, the name Get(FileName) answers;
 * filemaker.sql.url, the JDBC database ExecuteSQL runs on (an H2 database by default). System
 * properties that start with "com.nortetix." or "javax.net.ssl.", and jdk.net.hosts.file, are handed
 * on to the plug-in process.
 */
public class FileMakerHost {
    static final int TEXT = 1, NUMBER = 2, DATE = 3, TIME = 4, TIMESTAMP = 5, CONTAINER = 6;
    static final String[] TYPE_NAMES = {"", "Text", "Number", "Date", "Time", "Timestamp", "Container"};
    /** FileMaker's error codes that this stand-in answers with. */
    static final short FIELD_MISSING = 102, CALCULATION_ERROR = 1200, SQL_ERROR = 8310;
    private static final long THREAD_ID = 1;
    private static final String PLUGIN_ID = "PLUG";
    /**
     * Dates and times are always shown in these fixed US patterns, while the real host formats
     * them by the file's own settings.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("h:mm:ss a", Locale.US);

    /** A FileMaker value: its native type and a String, BigDecimal, LocalDate, LocalTime, LocalDateTime or Container (null when empty). */
    static final class Data {
        int type = TEXT;
        Object value;

        Data() {
        }

        Data(int type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    static final class Text {
        final StringBuilder chars = new StringBuilder();
        final List<long[]> styleRuns = new ArrayList<>(); // start, count, style token
        long defaultStyle;
    }

    static final class Container {
        final Map<String, byte[]> streams = new LinkedHashMap<>();
    }

    private final Process child;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final Map<Long, Object> tokens = new HashMap<>();
    private long nextToken = 1;
    private final Map<String, Data> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, byte[]> clipboard = new LinkedHashMap<>();
    private final Map<String, short[]> functions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // id, min, max
    private final List<String> signatures = new ArrayList<>();
    private final StringBuilder output = new StringBuilder();
    private final int initResult;
    private final String startupText;
    private long sessionId = 1;
    private long fileId = 1;
    private Connection sqlConnection;

    /**
     * Starts the plug-in process and sends init.
     *
     * @param options -api, -version, -apptype, -log and their values, then the plug-in jar
     */
    public FileMakerHost(String... options) throws IOException {
        short apiVersion = 57, applicationType = 0;
        String version = "ProAdvanced 20.1.1", logPath = "", pluginJar = null;
        for (int i = 0; i < options.length; i++) {
            switch (options[i]) {
                case "-api": apiVersion = Short.parseShort(options[++i]); break;
                case "-version": version = options[++i]; break;
                case "-apptype": applicationType = Short.parseShort(options[++i]); break;
                case "-log": logPath = options[++i]; break;
                default: pluginJar = options[i];
            }
        }
        if (pluginJar == null) throw new IllegalArgumentException("Usage: FileMakerHost [-api N] [-version TEXT] [-apptype N] [-log FILE] PLUGIN.jar");

        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("com.nortetix.") || name.startsWith("javax.net.ssl.") || name.equals("jdk.net.hosts.file")) {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        command.add("com.nortetix.fmkit.PipeChild");
        File childLog = File.createTempFile("pipechild", ".log");
        child = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.appendTo(childLog)).start();
        in = new DataInputStream(new BufferedInputStream(child.getInputStream()));
        out = new DataOutputStream(child.getOutputStream());
        println("Plug-in process started; its console output goes to " + childLog);

        // The child's first output is the raw text IMALIVE.
        for (String seen = ""; !seen.endsWith("IMALIVE"); ) {
            int b = in.read();
            if (b < 0) throw new IOException("The plug-in process ended before it said IMALIVE; see " + childLog);
            seen = (seen + (char) b).substring(Math.max(0, seen.length() - 6));
        }

        header(CodeToChild.init);
        out.writeShort(apiVersion);
        writeUtf16(version);
        out.writeLong(1);
        out.writeBoolean(false);
        writeUtf16(new File(pluginJar).getAbsolutePath());
        writeUtf16(logPath);
        out.writeShort(applicationType);
        endMessage();
        initResult = awaitFinished();
        println(initResult < 0 ? "The plug-in refused to start (" + initResult + "); see " + childLog
                : "Plug-in loaded (API " + initResult + "). Functions:");
        for (String signature : signatures) println("  " + signature);
        startupText = takeOutput();
    }

    public static void main(String[] args) throws IOException {
        FileMakerHost host = new FileMakerHost(args);
        System.out.print(host.startupText);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line = "";
        while (host.child.isAlive()) {
            System.out.print("> ");
            System.out.flush();
            if ((line = console.readLine()) == null) line = "quit";
            System.out.print(host.execute(line));
        }
    }

    /** 0 or more: the plug-in loaded; negative: it refused. */
    public int getInitResult() {
        return initResult;
    }

    /** The signatures of the functions the plug-in registered, in order. */
    public List<String> getSignatures() {
        return signatures;
    }

    /** Runs one command and returns what it printed. */
    public String execute(String line) {
        line = line.trim();
        try {
            drainCallbacks();
            Matcher call = Pattern.compile("^([A-Za-z_][\\w.]*)\\s*\\((.*)\\)$", Pattern.DOTALL).matcher(line);
            Matcher set = Pattern.compile("^set\\s+(\\S+::\\S+)\\s*=\\s*(.*)$", Pattern.DOTALL).matcher(line);
            String[] words = line.split("\\s+");
            if (line.isEmpty()) {
                // nothing to do
            } else if (set.matches()) {
                Matcher file = Pattern.compile("^file\\s+(.+)$").matcher(set.group(2).trim());
                fields.put(set.group(1), file.matches() ? containerFromFile(new File(file.group(1).trim()), null) : parseArgument(set.group(2)));
                println(set.group(1) + " set");
            } else if (call.matches()) {
                call(call.group(1), call.group(2));
            } else if (words[0].equals("configure")) {
                header(CodeToChild.configure);
                out.writeBoolean(false);
                endMessage();
                println("Preferences requested");
            } else if (words[0].equals("idle")) {
                header(CodeToChild.doIdle);
                out.writeByte(words.length > 1 ? Integer.parseInt(words[1]) : 0);
                out.writeBoolean(false);
                endMessage();
                awaitFinished();
                println("Idle sent");
            } else if (words[0].equals("endsession")) {
                header(CodeToChild.sessionEnded);
                endMessage();
                println("Session " + sessionId++ + " ended");
            } else if (words[0].equals("closefile")) {
                header(CodeToChild.fileShutdown);
                endMessage();
                println("File " + fileId++ + " closed");
            } else if (words[0].equals("quit")) {
                header(CodeToChild.shutdown);
                out.writeBoolean(false);
                endMessage();
                awaitFinished();
                boolean ended = child.waitFor(10, TimeUnit.SECONDS);
                println(ended ? "Plug-in shut down (exit code " + child.exitValue() + ")" : "Plug-in did not exit");
            } else {
                println("Commands: Name(arg; ...), set Table::Field = value, set Table::Field = file PATH, configure, idle [state], endsession, closefile, quit");
            }
        } catch (IllegalArgumentException e) {
            println("? " + e.getMessage());
        } catch (IOException | InterruptedException e) {
            println("The plug-in process failed: " + e);
            child.destroy();
        }
        return takeOutput();
    }

    private void call(String name, String argumentText) throws IOException {
        short[] function = functions.get(name);
        if (function == null) throw new IllegalArgumentException("No function named " + name);
        List<Data> arguments = new ArrayList<>();
        if (!argumentText.trim().isEmpty()) {
            for (String argument : splitArguments(argumentText)) arguments.add(parseArgument(argument));
        }
        if (arguments.size() < function[1] || (function[2] >= 0 && arguments.size() > function[2])) {
            throw new IllegalArgumentException(name + " takes " + function[1] + (function[2] < 0 ? " or more" : " to " + function[2]) + " arguments");
        }
        Data result = new Data();
        header(CodeToChild.doFunction);
        out.writeShort(function[0]);
        out.writeInt(arguments.size());
        for (Data argument : arguments) out.writeLong(put(new Data(argument.type, argument.value)));
        out.writeLong(put(result));
        out.writeBoolean(false);
        endMessage();
        int code = awaitFinished();
        println(code == 0 ? "= " + show(result) : "error " + code);
    }

    /** Splits at the semicolons that are not inside a quoted text. */
    static List<String> splitArguments(String text) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted && i + 1 < text.length()) {
                current.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '"') quoted = !quoted;
            if (c == ';' && !quoted) {
                result.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        result.add(current.toString());
        return result;
    }

    /** A quoted text (with \" and \\ escapes, \r and \n), a number, or a field reference. */
    Data parseArgument(String argument) {
        String a = argument.trim();
        if (a.length() >= 2 && a.startsWith("\"") && a.endsWith("\"")) {
            StringBuilder text = new StringBuilder();
            for (int i = 1; i < a.length() - 1; i++) {
                char c = a.charAt(i);
                if (c == '\\' && i + 1 < a.length() - 1) {
                    char next = a.charAt(++i);
                    text.append(next == 'r' || next == 'n' ? '\r' : next);
                } else {
                    text.append(c);
                }
            }
            return new Data(TEXT, text.toString());
        }
        if (a.matches("-?\\d+(\\.\\d*)?|-?\\.\\d+")) return new Data(NUMBER, new BigDecimal(a));
        if (a.contains("::")) {
            Data field = fields.get(a);
            if (field == null) throw new IllegalArgumentException("No field " + a + " (set it first)");
            return new Data(field.type, field.value);
        }
        if (a.isEmpty()) return new Data();
        throw new IllegalArgumentException("Not a text, number or field: " + a);
    }

    /** A container holding the file's content, its name and, for a picture, its size. */
    static Data containerFromFile(File file, String name) throws IOException {
        return new Data(CONTAINER, container(name == null ? file.getName() : name, null, Files.readAllBytes(file.toPath())));
    }

    static Container container(String name, String type, byte[] bytes) {
        Container container = new Container();
        container.streams.put("FNAM", ("file:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String lower = name.toLowerCase();
        if (type == null) {
            type = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "JPEG" : lower.endsWith(".png") ? "PNGf"
                    : lower.endsWith(".gif") ? "GIFf" : lower.endsWith(".pdf") ? "PDF " : "FILE";
        }
        container.streams.put(type, bytes);
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                container.streams.put("SIZE", sizeStream(image.getWidth(), image.getHeight()));
            }
        } catch (IOException notAnImage) {
            // stays without a size
        }
        return container;
    }

    /** A SIZE stream: width and height, two big-endian bytes each. */
    static byte[] sizeStream(int width, int height) {
        return new byte[] {(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height};
    }

    // ---- values -----------------------------------------------------------------------------

    private long put(Object value) {
        tokens.put(nextToken, value);
        return nextToken++;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(long token) {
        Object value = tokens.get(token);
        if (value == null) throw new IllegalStateException("Unknown token " + token);
        return (T) value;
    }

    /** The value as FileMaker shows it as text: a container shows its file name. */
    static String asText(Data data) {
        Object v = data.value;
        if (v == null) return "";
        if (v instanceof BigDecimal) return ((BigDecimal) v).signum() == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        if (v instanceof LocalDate) return DATE_FORMAT.format((LocalDate) v);
        if (v instanceof LocalTime) return TIME_FORMAT.format((LocalTime) v);
        if (v instanceof LocalDateTime) return DATE_FORMAT.format((LocalDateTime) v) + " " + TIME_FORMAT.format((LocalDateTime) v);
        if (v instanceof Container) return fileName((Container) v);
        return v.toString();
    }

    static String fileName(Container container) {
        byte[] fnam = container.streams.get("FNAM");
        if (fnam == null) return null;
        String path = new String(fnam, java.nio.charset.StandardCharsets.UTF_8).split("[\r\n]")[0];
        path = path.substring(path.indexOf(':') + 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** What a result looks like printed: text, a number, a date or time, or a container's streams. */
    static String show(Data data) {
        if (!(data.value instanceof Container)) return asText(data).replace('\r', '\n');
        Container container = (Container) data.value;
        StringBuilder result = new StringBuilder("container \"" + fileName(container) + "\":");
        int total = 0;
        for (Map.Entry<String, byte[]> stream : container.streams.entrySet()) {
            result.append(' ').append(stream.getKey().trim()).append(' ').append(stream.getValue().length).append(" bytes,");
            total += stream.getValue().length;
        }
        return result.append(" total ").append(total).append(" bytes").toString();
    }

    static BigDecimal asNumber(Data data) {
        if (data.value instanceof BigDecimal) return (BigDecimal) data.value;
        if (data.type >= DATE && data.type <= TIMESTAMP) return BigDecimal.valueOf(seconds(data));
        Matcher number = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(asText(data));
        return number.find() ? new BigDecimal(number.group()) : BigDecimal.ZERO;
    }

    /**
     * Seconds since 1970 in this computer's time zone; a time counts from 1/1/1970. Text is read
     * as FileMaker reads it as a date: M/d/yyyy, with a time h:mm:ss a after it or not.
     */
    static long seconds(Data data) {
        Object v = data.value;
        if (v instanceof String) {
            String text = ((String) v).trim();
            try {
                v = text.contains(":") ? LocalDateTime.parse(text, DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US))
                        : LocalDate.parse(text, DATE_FORMAT);
            } catch (java.time.format.DateTimeParseException notADate) {
                return 0;
            }
        }
        LocalDateTime time = v instanceof LocalDateTime ? (LocalDateTime) v : v instanceof LocalDate ? ((LocalDate) v).atStartOfDay()
                : v instanceof LocalTime ? LocalDate.of(1970, 1, 1).atTime((LocalTime) v) : null;
        return time == null ? 0 : time.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static Object fromSeconds(long seconds, int type) {
        LocalDateTime time = LocalDateTime.ofEpochSecond(seconds, 0, ZoneId.systemDefault().getRules().getOffset(java.time.Instant.ofEpochSecond(seconds)));
        return type == DATE ? time.toLocalDate() : type == TIME ? time.toLocalTime() : time;
    }

    // ---- the pipe ---------------------------------------------------------------------------

    private void header(CodeToChild code) throws IOException {
        out.writeLong(THREAD_ID);
        out.writeLong(sessionId);
        out.writeLong(fileId);
        out.writeShort(code.ordinal());
        writeUtf16(PLUGIN_ID);
    }

    private void endMessage() throws IOException {
        out.writeByte(-1);
        out.flush();
    }

    private void writeUtf16(String s) throws IOException {
        writeUtf16(out, s);
    }

    /** Text on the pipe: an int count of UTF-16 units (-1 for null), then the chars, big-endian. */
    static void writeUtf16(DataOutputStream out, String s) throws IOException {
        out.writeInt(s == null ? -1 : s.length());
        if (s != null) out.writeChars(s);
    }

    private String readUtf16() throws IOException {
        int length = in.readInt();
        if (length < 0) return null;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) chars[i] = in.readChar();
        return new String(chars);
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private void expectSeparator() throws IOException {
        byte separator = in.readByte();
        if (separator != -1) throw new IOException("Expected the separator byte -1, got " + separator);
    }

    /** Answers callbacks until the child sends finished, and returns its result. */
    private int awaitFinished() throws IOException {
        while (true) {
            Integer finished = readFrame();
            if (finished != null) return finished;
        }
    }

    /** Answers what the child sent while no call was running (for example from its preferences dialog). */
    private void drainCallbacks() throws IOException {
        while (child.isAlive() && in.available() > 0) {
            readFrame();
        }
    }

    /** Reads one frame from the child: finished gives its result, a callback is answered (null). */
    private Integer readFrame() throws IOException {
        long thread = in.readLong();
        expectSeparator();
        CodeToParent code = CodeToParent.values()[in.readShort()];
        if (code == CodeToParent.finished) {
            int result = in.readInt();
            expectSeparator();
            return result;
        }
        ByteArrayOutputStream replyBytes = new ByteArrayOutputStream();
        answer(code, new DataOutputStream(replyBytes));
        expectSeparator();
        out.writeLong(thread);
        out.writeLong(sessionId);
        out.writeLong(fileId);
        out.writeShort(CodeToChild.callbackResult.ordinal());
        writeUtf16(PLUGIN_ID);
        out.write(replyBytes.toByteArray());
        endMessage();
        return null;
    }

    /** Reads one callback's request and writes FileMaker's reply. */
    private void answer(CodeToParent code, DataOutputStream reply) throws IOException {
        switch (code) {
            case registerFunction:
            case registerScriptStep: {
                short id = in.readShort();
                String name = readUtf16(), signature = readUtf16();
                short min = (short) in.readInt(), max = (short) in.readInt();
                // The int and text read here are discarded.
                in.readInt();
                readUtf16();
                // Script steps are answered with 0 but never recorded, so unlike functions they
                // cannot be called from the console.
                if (code == CodeToParent.registerFunction) {
                    functions.put(name, new short[] {id, min, max});
                    signatures.add(signature);
                }
                reply.writeShort(0);
                break;
            }
            case unregisterFunction:
            case unregisterScriptStep: {
                short id = in.readShort();
                functions.values().removeIf(f -> f[0] == id);
                reply.writeShort(0);
                break;
            }
            case getClipboardFormats:
                reply.writeInt(clipboard.size());
                for (String format : clipboard.keySet()) writeUtf16(reply, format);
                break;
            case getClipboardData: {
                byte[] data = clipboard.get(readUtf16());
                reply.writeInt(data == null ? -1 : data.length);
                if (data != null) reply.write(data);
                break;
            }
            case setClipboardData: {
                String format = readUtf16();
                int length = in.readInt();
                clipboard.put(format, length < 0 ? new byte[0] : readBytes(length));
                break;
            }
            case triggerScript: {
                String file = readUtf16(), script = readUtf16();
                int control = in.readInt();
                long parameter = in.readLong();
                // The script is only announced here and never runs, and the reply is always 0. The
                // real host runs the named script in the named file.
                println("Script \"" + script + "\" in file \"" + file + "\" triggered with parameter \""
                        + (parameter == 0 ? "" : asText(get(parameter))) + "\" (control " + control + ")");
                reply.writeShort(0);
                break;
            }
            case evaluateExpression:
                evaluate(readUtf16(), reply);
                break;
            case executeSql11:
            case executeSql13: {
                String sql = readUtf16();
                // The file-name argument is read and ignored, so every query goes to the one
                // database that sqlConnection opens.
                readUtf16();
                char columnDelimiter = code == CodeToParent.executeSql13 ? in.readChar() : '\t';
                char rowDelimiter = code == CodeToParent.executeSql13 ? in.readChar() : '\r';
                String[] parameters = new String[in.readInt()];
                for (int i = 0; i < parameters.length; i++) parameters[i] = readUtf16();
                executeSql(sql, parameters, code == CodeToParent.executeSql13, columnDelimiter, rowDelimiter, reply);
                break;
            }
            case getFmDataAsFmText: {
                Text text = new Text();
                text.chars.append(asText(get(in.readLong())));
                reply.writeLong(put(text));
                break;
            }
            case createFmText: {
                Text text = new Text();
                text.chars.append(readUtf16());
                reply.writeLong(put(text));
                break;
            }
            case createEmptyFmText:
                reply.writeLong(put(new Text()));
                break;
            case setStringData: {
                Data data = get(in.readLong());
                String text = readUtf16();
                int type = in.readInt();
                data.type = type;
                data.value = type == NUMBER ? new BigDecimal(text) : text;
                break;
            }
            case getFmDataAsString:
                writeUtf16(reply, asText(get(in.readLong())));
                break;
            case writeFmTextToFmData: {
                Text text = get(in.readLong());
                Data data = get(in.readLong());
                data.type = TEXT;
                // Only the characters are written into the value, so style runs added by
                // setCharStyle are lost at this point, whereas the real host keeps styled text in
                // the field.
                data.value = text.chars.toString();
                break;
            }
            case createEmptyFmData:
                reply.writeLong(put(new Data()));
                break;
            case isEmpty: {
                Data data = get(in.readLong());
                reply.writeBoolean(data.value == null || "".equals(data.value));
                break;
            }
            case getTextLength:
                reply.writeLong(((Text) get(in.readLong())).chars.length());
                break;
            case getLongData:
                reply.writeLong(asNumber(get(in.readLong())).longValue());
                break;
            case getDoubleData:
                reply.writeDouble(asNumber(get(in.readLong())).doubleValue());
                break;
            case getFmDataAsFmBinary: {
                Data data = get(in.readLong());
                reply.writeLong(data.value instanceof Container ? put(data.value) : 0);
                break;
            }
            case getNativeType:
                reply.writeInt(((Data) get(in.readLong())).type);
                break;
            case getStreamCount:
                reply.writeInt(((Container) get(in.readLong())).streams.size());
                break;
            case getStreamType: {
                Container container = get(in.readLong());
                writeUtf16(reply, new ArrayList<>(container.streams.keySet()).get(in.readInt()));
                break;
            }
            case getStreamData: {
                Container container = get(in.readLong());
                byte[] stream = new ArrayList<>(container.streams.values()).get(in.readInt());
                int offset = in.readInt(), length = in.readInt();
                reply.write(stream, offset, length);
                break;
            }
            case addStream: {
                Container container = get(in.readLong());
                String type = readUtf16();
                container.streams.put(type, readBytes(in.readInt()));
                break;
            }
            case removeStream: {
                Container container = get(in.readLong());
                container.streams.remove(readUtf16());
                break;
            }
            case getStreamSize: {
                List<byte[]> streams = new ArrayList<>(((Container) get(in.readLong())).streams.values());
                int index = in.readInt();
                // A stream the container doesn't hold (the plug-in asks with index -1 for a type
                // it lacks) has size 0, so reading it ends at once and the plug-in's call fails.
                reply.writeInt(index >= 0 && index < streams.size() ? streams.get(index).length : 0);
                break;
            }
            case getStreamTotalSize: {
                int total = 0;
                for (byte[] stream : ((Container) get(in.readLong())).streams.values()) total += stream.length;
                reply.writeInt(total);
                break;
            }
            case createFmBinary:
                reply.writeLong(put(new Container()));
                break;
            case addStreamFnam: {
                Container container = get(in.readLong());
                container.streams.put("FNAM", readUtf16().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                break;
            }
            case addStreamSize: {
                Container container = get(in.readLong());
                short width = in.readShort(), height = in.readShort();
                container.streams.put("SIZE", sizeStream(width, height));
                break;
            }
            case writeFmBinaryToFmData: {
                Container container = get(in.readLong());
                Data data = get(in.readLong());
                data.type = CONTAINER;
                data.value = container;
                break;
            }
            case getDateTimeDataAsSeconds:
                reply.writeLong(seconds(get(in.readLong())));
                break;
            case setDateTimeData: {
                Data data = get(in.readLong());
                long seconds = in.readLong();
                data.type = in.readInt();
                data.value = fromSeconds(seconds, data.type);
                break;
            }
            case appendBytesToFmText: {
                Text text = get(in.readLong());
                text.chars.append(readUtf16());
                break;
            }
            case appendText: {
                Text target = get(in.readLong());
                target.chars.append(((Text) get(in.readLong())).chars);
                break;
            }
            case setCharStyle: {
                Text text = get(in.readLong());
                text.styleRuns.add(new long[] {in.readLong() /* style */, in.readLong(), in.readLong()});
                break;
            }
            case getCharStyle: {
                Text text = get(in.readLong());
                long position = in.readLong(), style = defaultStyle(text);
                for (long[] run : text.styleRuns) {
                    if (position >= run[1] && position < run[1] + run[2]) style = run[0];
                }
                reply.writeLong(style);
                break;
            }
            case getDefaultCharStyle:
                reply.writeLong(defaultStyle(get(in.readLong())));
                break;
            case getRowVectSize:
            case getDataVectSize:
                reply.writeInt(((List<?>) get(in.readLong())).size());
                break;
            case getRowVectData:
            case getDataVectData: {
                List<?> list = get(in.readLong());
                reply.writeLong(put(list.get(in.readInt())));
                break;
            }
            case readBytesFromFmText: {
                Text text = get(in.readLong());
                int start = in.readInt(), max = in.readInt();
                writeUtf16(reply, text.chars.substring(Math.min(start, text.chars.length()), Math.min(start + max, text.chars.length())));
                break;
            }
            case getStreamFnam:
                writeUtf16(reply, fileName(get(in.readLong())));
                break;
            case createFmBinaryFromFile: {
                File file = new File(readUtf16());
                String name = readUtf16();
                in.readLong();
                reply.writeLong(put(containerFromFile(file, name).value));
                break;
            }
            case createFmBinaryFromBytes: {
                String name = readUtf16();
                reply.writeLong(put(container(name, null, readBytes(in.readInt()))));
                break;
            }
            case createFmBinaryWithContext: {
                String type = readUtf16(), name = readUtf16();
                reply.writeLong(put(new Object[] {type, name}));
                reply.writeLong(put(new ByteArrayOutputStream()));
                break;
            }
            case appendFmBinaryWithContext: {
                in.readLong();
                ByteArrayOutputStream buffer = get(in.readLong());
                buffer.write(readBytes(in.readInt()));
                break;
            }
            case closeFmBinaryWithContext: {
                long binary = in.readLong();
                Object[] typeAndName = get(binary);
                ByteArrayOutputStream buffer = get(in.readLong());
                // From here on the token stands for the finished container.
                tokens.put(binary, container((String) typeAndName[1], (String) typeAndName[0], buffer.toByteArray()));
                break;
            }
            case showFauxWindow:
                // A console line takes the place of the window the real host would show.
                println("(FileMaker shows a window for the plug-in's dialog to come in front of)");
                break;
            default:
                throw new IOException("This stand-in does not answer " + code);
        }
    }

    private long defaultStyle(Text text) {
        if (text.defaultStyle == 0) text.defaultStyle = put(new Object());
        return text.defaultStyle;
    }

    /** Literals, field references, Get(FileName) and FieldType; any other calculation is an error. */
    private void evaluate(String expression, DataOutputStream reply) throws IOException {
        String e = expression.trim();
        Data result;
        short error = 0;
        Matcher fieldType = Pattern.compile("(?i)^FieldType\\s*\\(\\s*\"[^\"]*\"\\s*;\\s*\"([^\"]+)\"\\s*\\)$").matcher(e);
        if (e.replaceAll("\\s", "").equalsIgnoreCase("Get(FileName)")) {
            // The real host answers with the name of the open file. This answers the
            // filemaker.filename setting, or "Untitled" when that setting is absent.
            result = new Data(TEXT, System.getProperty("filemaker.filename", "Untitled"));
        } else if (fieldType.matches()) {
            // FileMaker's words: kind, type, indexing, storage, repetitions.
            Data field = fields.get(fieldType.group(1));
            error = field == null ? FIELD_MISSING : 0;
            // Only the type word follows the field's value; "Standard", "Unindexed", "Regular" and
            // "1" are fixed. The real host reports each of these from the field's definition.
            result = field == null ? null : new Data(TEXT, "Standard " + TYPE_NAMES[field.type] + " Unindexed Regular 1");
        } else if (e.contains("::") && !e.startsWith("\"")) {
            Data field = fields.get(e);
            error = field == null ? FIELD_MISSING : 0;
            result = field == null ? null : new Data(field.type, field.value);
        } else {
            try {
                result = parseArgument(e);
            } catch (IllegalArgumentException notALiteral) {
                result = null;
                error = CALCULATION_ERROR;
            }
        }
        reply.writeShort(error);
        reply.writeLong(result == null ? 0 : put(result));
    }

    /** Runs ExecuteSQL on the database of the setting filemaker.sql.url. */
    private void executeSql(String sql, String[] parameters, boolean asText, char columnDelimiter, char rowDelimiter,
                            DataOutputStream reply) throws IOException {
        List<List<Data>> rows = new ArrayList<>();
        try (PreparedStatement statement = sqlConnection().prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) statement.setString(i + 1, parameters[i]);
            if (statement.execute()) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    int columns = resultSet.getMetaData().getColumnCount();
                    while (resultSet.next()) {
                        List<Data> row = new ArrayList<>();
                        for (int c = 1; c <= columns; c++) {
                            Object value = resultSet.getObject(c);
                            row.add(value instanceof Number ? new Data(NUMBER, new BigDecimal(value.toString()))
                                    : new Data(TEXT, value == null ? null : value.toString()));
                        }
                        rows.add(row);
                    }
                }
            }
        } catch (SQLException e) {
            println("ExecuteSQL failed: " + e.getMessage());
            reply.writeShort(SQL_ERROR);
            reply.writeLong(0);
            return;
        }
        reply.writeShort(0);
        if (!asText) {
            reply.writeLong(put(rows));
            return;
        }
        StringBuilder text = new StringBuilder();
        for (List<Data> row : rows) {
            if (text.length() > 0) text.append(rowDelimiter);
            for (int c = 0; c < row.size(); c++) {
                if (c > 0) text.append(columnDelimiter);
                text.append(asText(row.get(c)));
            }
        }
        reply.writeLong(put(new Data(TEXT, text.toString())));
    }

    /** Opened by the first ExecuteSQL and kept, so a script in the URL's INIT runs once. */
    private Connection sqlConnection() throws SQLException {
        if (sqlConnection == null) {
            // ExecuteSQL runs on this JDBC database, by default an in-memory H2 one that
            // DB_CLOSE_DELAY=-1 keeps alive between connections, rather than on the tables of an
            // open file as in the real host.
            sqlConnection = DriverManager.getConnection(System.getProperty("filemaker.sql.url", "jdbc:h2:mem:filemaker;DB_CLOSE_DELAY=-1"));
        }
        return sqlConnection;
    }

    private void println(String line) {
        output.append(line).append('\n');
    }

    private String takeOutput() {
        String result = output.toString();
        output.setLength(0);
        return result;
    }
}
