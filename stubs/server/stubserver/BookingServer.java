/*
 * Stand-in for the taxi company's booking (dispatch) server, which the app reaches through
 * comms.Comms over TCP, port 10900 at the connection_ip setting, one connection per request.
 *
 * Frames both ways are laid out as MessagePreparation.addHeaders builds them and ProcessData reads
 * them:
 *   AA CC 88 <type> <checksum, 2 bytes> <length, 2 bytes> <variable count> <variables> FF
 * length counts the variables' bytes plus the FF; the checksum is the sum of every byte after it,
 * mod 65536; each variable is <id> <byte count> <bytes>, numbers big-endian, strings ASCII.
 * A reply has the request's type and its numbers have the widths ProcessData's tables give for
 * that type. Each reply goes out in a single write; Comms reads the 8 header bytes and then the
 * rest, however many pieces they arrive in.
 *
 * Bookings are kept in memory under increasing refs:
 *   F0 book (1 = ref of a live job to amend): reply 1 = 1, 3 = ref, 4 = fare in pence; or 1 = 0 and
 *      2 = the id of the field that is missing or wrong (name 5, mobile 6, vehicle 19, device 26,
 *      pickup 8/10/11 or location code 24, destination 12 or code 25, date 2 with hour 3, minute 4,
 *      1 for a ref that is not a live job). Location codes are the CMIDs of data/pois.csv. An
 *      As Directed destination (no grid point) gets fare 0.
 *   F1 fare from grid points 1-4 and vehicle code 5: reply 1 = fare in pence.
 *   F2 status of ref 1: each request moves a live job one step along 0..4 (2 accepted, with a car
 *      from then on, 4 completed); reply 1 ref, 2 dd/MM/yyyy, 3 HH:mm, 8 fare, 9 status,
 *      11 cancelled by the customer, 12 cancelled by the operator (never here), 15/16 car
 *      registration and description once a car is allocated.
 *   F3 cancel ref 1: reply 1 = 1 when a live job was cancelled, else 0.
 *   F4 car position of ref 1: the car starts near the pickup and closes in on each request;
 *      reply 3 easting, 4 northing.
 * Fares come from the straight-line distance between the grid points with the tariff below.
 * Refs the server does not know (and F4 for a job without a car) get a reply without fields.
 *
 * Run alone from the project root: java stubs/server/stubserver/BookingServer.java [port]
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BookingServer {

    static final String DATA_DIR = "stubs/server/data";
    static final int DEFAULT_PORT = 10900;

    /** Tariff in pence: start, per km of straight-line distance, minimum. */
    static final int FARE_START = 300;
    static final int FARE_PER_KM = 180;
    static final int FARE_MINIMUM = 600;
    /** Larger cars cost more: executive, MPV and van codes. */
    static final Map<String, Double> VEHICLE_FACTORS = Map.of("E", 1.5, "M", 1.4, "V", 1.4);

    /** The fleet, allocated in turn: registration, description. */
    static final String[][] CARS = {
        {"LK13 FXA", "Silver Toyota Prius"},
        {"LR62 KTJ", "Black Mercedes E-Class"},
        {"LB14 WDC", "White Ford Galaxy"},
        {"LN63 OPH", "Blue Skoda Octavia"}};
    /** Metres a car starts east and north of the pickup, and metres it closes in per request. */
    static final int CAR_START_EAST = 1200;
    static final int CAR_START_NORTH = 900;
    static final int CAR_STEP = 300;

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    static class Job {
        int ref;
        LocalDateTime time;
        int fare;
        int status;
        boolean cancelled;
        int[] pickup;
        String carReg;
        String carDesc;
        int[] car;

        boolean live() {
            return !cancelled && status < 4;
        }
    }

    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    /** Location code (CMID) -> {easting, northing}. */
    private final Map<Integer, int[]> locations = new HashMap<>();
    private final Map<Integer, Job> jobs = new HashMap<>();
    private final Map<Integer, Map<Integer, byte[]>> lastRequests = new ConcurrentHashMap<>();
    private int nextRef = 1001;
    private int nextCar = 0;

    public static BookingServer start(int port) throws IOException {
        return new BookingServer(port);
    }

    private BookingServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA_DIR, "pois.csv"))) {
            if (line.isBlank()) {
                continue;
            }
            String[] f = line.split(",", -1);
            locations.put(Integer.parseInt(f[3]), new int[] {Integer.parseInt(f[5]), Integer.parseInt(f[6])});
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptThread = new Thread(this::acceptConnections, "booking-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Closes the port and waits for the accepting thread, which holds it until it leaves accept. */
    public void stop() throws IOException {
        serverSocket.close();
        try {
            acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The variables of the last frame of this type (0xF0..0xF4) received, by id, in the order
     * sent; null if none came.
     */
    public Map<Integer, byte[]> lastRequest(int type) {
        return lastRequests.get(type);
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "booking-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // stop() closed the socket
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[8];
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    return;
                }
                if ((header[0] & 0xFF) != 0xAA || (header[1] & 0xFF) != 0xCC || (header[2] & 0xFF) != 0x88) {
                    System.out.println("booking server: not a frame: " + hex(header));
                    return;
                }
                int type = header[3] & 0xFF;
                int length = ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
                byte[] body = new byte[length + 1];
                in.readFully(body);
                byte[] frame = new byte[header.length + body.length];
                System.arraycopy(header, 0, frame, 0, header.length);
                System.arraycopy(body, 0, frame, header.length, body.length);
                System.out.println("booking server in:  " + hex(frame));

                int sum = 0;
                for (int i = 6; i < frame.length; i++) {
                    sum += frame[i] & 0xFF;
                }
                if (sum % 65536 != (((header[4] & 0xFF) << 8) | (header[5] & 0xFF))) {
                    System.out.println("booking server: checksum does not match");
                    return;
                }
                Map<Integer, byte[]> vars = readVariables(body);
                lastRequests.put(type, vars);
                byte[] reply = answer(type, vars);
                if (reply == null) {
                    System.out.println("booking server: unknown type " + Integer.toHexString(type));
                    return;
                }
                System.out.println("booking server out: " + hex(reply));
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("booking server: " + e);
        }
    }

    /** body is the count byte, the variables and the FF. */
    private static Map<Integer, byte[]> readVariables(byte[] body) {
        Map<Integer, byte[]> vars = new LinkedHashMap<>();
        int count = body[0] & 0xFF;
        int pos = 1;
        for (int i = 0; i < count && pos + 2 <= body.length - 1; i++) {
            int id = body[pos] & 0xFF;
            int len = body[pos + 1] & 0xFF;
            if (pos + 2 + len > body.length - 1) {
                break;
            }
            vars.put(id, Arrays.copyOfRange(body, pos + 2, pos + 2 + len));
            pos += 2 + len;
        }
        return vars;
    }

    private synchronized byte[] answer(int type, Map<Integer, byte[]> vars) {
        Reply reply = new Reply();
        switch (type) {
            case 0xF0:
                book(vars, reply);
                break;
            case 0xF1:
                quote(vars, reply);
                break;
            case 0xF2:
                status(vars, reply);
                break;
            case 0xF3:
                cancel(vars, reply);
                break;
            case 0xF4:
                carPosition(vars, reply);
                break;
            default:
                return null;
        }
        return reply.frame(type);
    }

    private void book(Map<Integer, byte[]> vars, Reply reply) {
        Job job = null;
        Integer ref = number(vars, 1);
        if (ref != null) {
            job = jobs.get(ref);
            if (job == null || !job.live()) {
                refuse(reply, 1);
                return;
            }
        }
        for (int id : new int[] {5, 6, 19, 26}) {
            if (text(vars, id) == null) {
                refuse(reply, id);
                return;
            }
        }
        LocalDateTime time = LocalDateTime.now().withSecond(0).withNano(0);
        if (vars.containsKey(2)) {
            if (number(vars, 3) == null) {
                refuse(reply, 3);
                return;
            }
            if (number(vars, 4) == null) {
                refuse(reply, 4);
                return;
            }
            try {
                time = LocalDate.parse(text(vars, 2), DATE).atTime(number(vars, 3), number(vars, 4));
            } catch (DateTimeException e) {
                refuse(reply, 2);
                return;
            }
        }
        int[] pickup = place(vars, 24, 10, 11);
        if (pickup == null) {
            refuse(reply, vars.containsKey(24) ? 24 : 10);
            return;
        }
        if (!vars.containsKey(24) && text(vars, 8) == null) {
            refuse(reply, 8);
            return;
        }
        int[] destination = place(vars, 25, 14, 15);
        if (vars.containsKey(25) && destination == null) {
            refuse(reply, 25);
            return;
        }
        if (!vars.containsKey(25) && text(vars, 12) == null) {
            refuse(reply, 12);
            return;
        }

        if (job == null) {
            job = new Job();
            job.ref = nextRef++;
            jobs.put(job.ref, job);
        }
        job.time = time;
        job.pickup = pickup;
        job.fare = destination == null ? 0 : fare(pickup, destination, text(vars, 19));
        reply.number(1, 1, 1).number(3, 4, job.ref).number(4, 4, job.fare);
    }

    private void quote(Map<Integer, byte[]> vars, Reply reply) {
        Integer fromE = number(vars, 1), fromN = number(vars, 2), toE = number(vars, 3), toN = number(vars, 4);
        if (fromE == null || fromN == null || toE == null || toN == null) {
            return;
        }
        reply.number(1, 4, fare(new int[] {fromE, fromN}, new int[] {toE, toN}, text(vars, 5)));
    }

    private void status(Map<Integer, byte[]> vars, Reply reply) {
        Job job = job(vars);
        if (job == null) {
            return;
        }
        if (job.live()) {
            job.status++;
            if (job.status == 2) {
                String[] car = CARS[nextCar++ % CARS.length];
                job.carReg = car[0];
                job.carDesc = car[1];
                job.car = new int[] {job.pickup[0] + CAR_START_EAST, job.pickup[1] + CAR_START_NORTH};
            }
        }
        reply.number(1, 4, job.ref)
                .text(2, job.time.format(DATE))
                .text(3, job.time.format(TIME))
                .number(8, 4, job.fare)
                .number(9, 1, job.status)
                .number(11, 1, job.cancelled ? 1 : 0)
                .number(12, 1, 0);
        if (job.carReg != null) {
            reply.text(15, job.carReg).text(16, job.carDesc);
        }
    }

    private void cancel(Map<Integer, byte[]> vars, Reply reply) {
        Job job = job(vars);
        if (job != null && job.live()) {
            job.cancelled = true;
            reply.number(1, 1, 1);
        } else {
            reply.number(1, 1, 0);
        }
    }

    private void carPosition(Map<Integer, byte[]> vars, Reply reply) {
        Job job = job(vars);
        if (job == null || job.car == null || !job.live()) {
            return;
        }
        double dx = job.pickup[0] - job.car[0];
        double dy = job.pickup[1] - job.car[1];
        double distance = Math.hypot(dx, dy);
        if (distance <= CAR_STEP) {
            job.car = job.pickup.clone();
        } else {
            job.car = new int[] {
                (int) Math.round(job.car[0] + dx * CAR_STEP / distance),
                (int) Math.round(job.car[1] + dy * CAR_STEP / distance)};
        }
        reply.number(3, 4, job.car[0]).number(4, 4, job.car[1]);
    }

    private Job job(Map<Integer, byte[]> vars) {
        Integer ref = number(vars, 1);
        return ref == null ? null : jobs.get(ref);
    }

    private static void refuse(Reply reply, int errorCode) {
        reply.number(1, 1, 0).number(2, 1, errorCode);
    }

    /** The grid point of a location code, or of an easting/northing pair; null if there is none. */
    private int[] place(Map<Integer, byte[]> vars, int codeId, int eastingId, int northingId) {
        Integer code = number(vars, codeId);
        if (code != null) {
            return locations.get(code);
        }
        Integer easting = number(vars, eastingId);
        Integer northing = number(vars, northingId);
        if (easting == null || northing == null || easting == 0 || northing == 0) {
            return null;
        }
        return new int[] {easting, northing};
    }

    static int fare(int[] from, int[] to, String vehicleCode) {
        double km = Math.hypot(to[0] - from[0], to[1] - from[1]) / 1000;
        double pence = Math.max(FARE_MINIMUM, FARE_START + km * FARE_PER_KM);
        if (vehicleCode != null && VEHICLE_FACTORS.containsKey(vehicleCode)) {
            pence *= VEHICLE_FACTORS.get(vehicleCode);
        }
        return (int) Math.round(pence);
    }

    /** A big-endian number of any width; null if absent. */
    private static Integer number(Map<Integer, byte[]> vars, int id) {
        byte[] value = vars.get(id);
        if (value == null || value.length == 0) {
            return null;
        }
        int n = 0;
        for (byte b : value) {
            n = (n << 8) | (b & 0xFF);
        }
        return n;
    }

    /** An ASCII string; null if absent or empty. */
    private static String text(Map<Integer, byte[]> vars, int id) {
        byte[] value = vars.get(id);
        if (value == null || value.length == 0) {
            return null;
        }
        return new String(value, StandardCharsets.US_ASCII);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** Reply variables in the order added; frame() wraps them as addHeaders does. */
    static class Reply {
        private final ByteArrayOutputStream vars = new ByteArrayOutputStream();
        private int count;

        Reply number(int id, int width, int value) {
            vars.write(id);
            vars.write(width);
            for (int shift = 8 * (width - 1); shift >= 0; shift -= 8) {
                vars.write(value >> shift);
            }
            count++;
            return this;
        }

        Reply text(int id, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
            vars.write(id);
            vars.write(bytes.length);
            vars.write(bytes, 0, bytes.length);
            count++;
            return this;
        }

        byte[] frame(int type) {
            vars.write(0xFF);
            byte[] data = vars.toByteArray();
            byte[] frame = new byte[9 + data.length];
            frame[0] = (byte) 0xAA;
            frame[1] = (byte) 0xCC;
            frame[2] = (byte) 0x88;
            frame[3] = (byte) type;
            frame[6] = (byte) (data.length >> 8);
            frame[7] = (byte) data.length;
            frame[8] = (byte) count;
            System.arraycopy(data, 0, frame, 9, data.length);
            int sum = 0;
            for (int i = 6; i < frame.length; i++) {
                sum += frame[i] & 0xFF;
            }
            sum %= 65536;
            frame[4] = (byte) (sum >> 8);
            frame[5] = (byte) sum;
            return frame;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BookingServer server = start(port);
        System.out.println("Booking server on 127.0.0.1:" + port);
        server.acceptThread.join();
    }
}
