/*
 * Each accepted connection gets its own daemon thread that reads whole TDS messages, answers a
 * log-in or a batch, and writes the reply back in packets. Every client shares one H2 connection,
 * used under its lock.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Stand-in for Microsoft SQL Server, which can't be had here. A TCP listener on loopback that answers
 * the jTDS driver in TDS 7.1 (log-in, plain SQL batches, result rows, update counts and errors) and
 * hands each statement to an in-memory H2 database. Every column goes back as NVARCHAR text.
 * On its own: java standin.SqlServer PORT [SQL files, statements split by GO lines]
 */
public class SqlServer implements Closeable {
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10;

    private final Connection h2;
    private final ServerSocket server;

    public SqlServer(int port, String... sqlFiles) throws IOException, SQLException {
        h2 = DriverManager.getConnection("jdbc:h2:mem:;IGNORECASE=TRUE");
        try (Statement statement = h2.createStatement()) {
            statement.execute("CREATE ALIAS ISNULL FOR 'standin.SqlServer.isNull'");
            statement.execute("CREATE ALIAS LEN FOR 'standin.SqlServer.len'");
            statement.execute("CREATE ALIAS ISNUMERIC FOR 'standin.SqlServer.isNumeric'");
            for (String file : sqlFiles) {
                String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
                for (String batch : text.split("(?m)^\\s*GO\\s*$")) {
                    if (!batch.trim().isEmpty()) statement.execute(batch);
                }
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "sql-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            h2.close();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        SqlServer sqlServer = new SqlServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("SQL Server stand-in listening on 127.0.0.1:" + sqlServer.getPort());
        Thread.currentThread().join();
    }

    // SQL Server's functions that H2 lacks in its default mode
    public static String isNull(String value, String replacement) {
        return value != null ? value : replacement;
    }

    public static Integer len(String value) {
        return value == null ? null : value.replaceAll(" +$", "").length();
    }

    public static int isNumeric(String value) {
        try {
            new BigDecimal(value.trim());
            return 1;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread client = new Thread(() -> serve(socket), "sql-server-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int type = readMessage(in, request);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                if (type == 0x10) {
                    // Any log-in is accepted without looking at the user name or password, which
                    // SQL Server would check.
                    logIn(reply);
                } else if (type == 0x01) {
                    // A batch is split at line breaks and each line runs as its own statement,
                    // whereas SQL Server runs the batch whole and lets a statement span lines.
                    String[] statements = new String(request.toByteArray(), StandardCharsets.UTF_16LE).split("\r\n");
                    for (int i = 0; i < statements.length; i++) {
                        execute(statements[i], reply, i < statements.length - 1 ? DONE_MORE : 0);
                    }
                } else {
                    // Other message types, such as remote procedure calls that SQL Server serves,
                    // get an error here.
                    error(reply, "Packet type " + type + " is not supported by the stand-in");
                    done(reply, DONE_ERROR, 0);
                }
                send(out, reply.toByteArray());
            }
        } catch (EOFException e) {
            // the driver closed the connection
        } catch (IOException e) {
            System.err.println("SQL Server stand-in: " + e);
        }
    }

    /** Reads the packets of one message into body; returns its packet type. */
    private static int readMessage(DataInputStream in, ByteArrayOutputStream body) throws IOException {
        byte[] header = new byte[8];
        do {
            in.readFully(header);
            byte[] data = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
            in.readFully(data);
            body.write(data);
        } while ((header[1] & 0x01) == 0);
        return header[0];
    }

    private static void send(OutputStream out, byte[] reply) throws IOException {
        int offset = 0;
        do {
            int length = Math.min(4088, reply.length - offset);
            boolean last = offset + length == reply.length;
            out.write(new byte[]{0x04, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, 1, 0});
            out.write(reply, offset, length);
            offset += length;
        } while (offset < reply.length);
        out.flush();
    }

    private static void logIn(ByteArrayOutputStream reply) {
        reply.write(0xE3); // ENVCHANGE: the server's collation
        short2(reply, 3 + COLLATION.length);
        reply.write(7);
        reply.write(COLLATION.length);
        reply.write(COLLATION, 0, COLLATION.length);
        reply.write(0);
        String name = "Microsoft SQL Server";
        reply.write(0xAD); // LOGINACK: TDS 7.1, server version 8.0
        short2(reply, 10 + 2 * name.length());
        reply.write(1);
        reply.write(new byte[]{0x07, 0x01, 0x00, 0x00}, 0, 4);
        bVarchar(reply, name);
        reply.write(new byte[]{8, 0, 0, 0}, 0, 4);
        done(reply, 0, 0);
    }

    private void execute(String sql, ByteArrayOutputStream reply, int status) {
        // SET statements are acknowledged without effect, while SQL Server would change the
        // session option.
        if (sql.trim().toUpperCase().startsWith("SET ")) {
            // SQL Server's session options; H2 keeps its own defaults (auto-commit, read committed)
            done(reply, status, 0);
            return;
        }
        synchronized (h2) {
            try (Statement statement = h2.createStatement()) {
                if (!statement.execute(sql.replace("@@MAX_PRECISION", "38"))) {
                    done(reply, status | DONE_COUNT, statement.getUpdateCount());
                    return;
                }
                ResultSet rows = statement.getResultSet();
                int columns = rows.getMetaData().getColumnCount();
                reply.write(0x81); // COLMETADATA: every column NVARCHAR(4000), nullable
                short2(reply, columns);
                for (int i = 1; i <= columns; i++) {
                    short2(reply, 0);
                    short2(reply, 1);
                    reply.write(0xE7);
                    short2(reply, 8000);
                    reply.write(COLLATION, 0, COLLATION.length);
                    bVarchar(reply, rows.getMetaData().getColumnLabel(i));
                }
                int count = 0;
                for (; rows.next(); count++) {
                    reply.write(0xD1); // ROW
                    for (int i = 1; i <= columns; i++) {
                        String value = rows.getString(i);
                        if (value == null) {
                            short2(reply, 0xFFFF);
                        } else {
                            short2(reply, 2 * value.length());
                            reply.write(value.getBytes(StandardCharsets.UTF_16LE), 0, 2 * value.length());
                        }
                    }
                }
                done(reply, status | DONE_COUNT, count);
            } catch (SQLException e) {
                error(reply, e.getMessage());
                done(reply, status | DONE_ERROR, 0);
            }
        }
    }

    private static void error(ByteArrayOutputStream reply, String message) {
        // Every failure is reported as error number 50000 with H2's message, where SQL Server
        // gives each kind of failure its own number.
        reply.write(0xAA); // ERROR: number 50000, state 1, class 16
        short2(reply, 12 + 2 * message.length());
        reply.write(new byte[]{0x50, (byte) 0xC3, 0, 0, 1, 16}, 0, 6);
        short2(reply, message.length());
        reply.write(message.getBytes(StandardCharsets.UTF_16LE), 0, 2 * message.length());
        reply.write(0);
        reply.write(0);
        short2(reply, 1);
    }

    private static void done(ByteArrayOutputStream reply, int status, int count) {
        reply.write(0xFD);
        short2(reply, status);
        short2(reply, 0);
        short2(reply, count);
        short2(reply, count >> 16);
    }

    private static void bVarchar(ByteArrayOutputStream reply, String text) {
        reply.write(text.length());
        reply.write(text.getBytes(StandardCharsets.UTF_16LE), 0, 2 * text.length());
    }

    private static void short2(ByteArrayOutputStream reply, int value) {
        reply.write(value);
        reply.write(value >> 8);
    }
}
