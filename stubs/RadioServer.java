/*
 * Stand-in for the radio's own server, which can't be had here. It serves what the app asks of
 * BuildConfig.PLAY2_BASE_URL (setting play2.baseUrl, e.g. http://127.0.0.1:8080/):
 *   GET /api/v1/stations         the stations of the data file, {"stations":[{id, name, category, sourceId, hlsPath}]}
 *   GET /hls/{id}/live.m3u8      a live HLS media playlist: 2 s segments, a 30 s window sliding with the
 *                                time since the server started
 *   GET /hls/{id}/{sequence}.ts  that segment as MPEG-TS, computed from station and sequence: PAT, PMT,
 *                                silent ADTS AAC (48 kHz) with PTS running on across segments, and one
 *                                ID3v2.4 tag whose TIT2 names the track playing then
 * and 404 to anything else. Run: java stubs/RadioServer.java [port] [data file] (8080, stubs/stations.tsv).
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RadioServer {
  static final int SEGMENT_SECONDS = 2;
  static final int WINDOW_SEGMENTS = 15;
  static final int SEGMENTS_PER_TITLE = 5;
  static final int PMT_PID = 0x1000;
  static final int AUDIO_PID = 0x100;
  static final int ID3_PID = 0x101;
  /** One AAC-LC stereo frame of silence; no decoder needs to run on it. */
  static final byte[] SILENT_FRAME = {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};

  record Station(String id, String name, String category, String sourceId, List<String> titles) {}

  private final Map<String, Station> stations = new LinkedHashMap<>();
  private final long startedAtNanos = System.nanoTime();
  private final HttpServer server;

  public RadioServer(int port, Path data) throws IOException {
    for (String line : Files.readAllLines(data, UTF_8)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] field = line.split("\t");
      List<String> titles = Arrays.asList(field[4].split(";"));
      // Every packet but the PSI ones holds one whole PES, which keeps the continuity counters simple.
      for (String title : titles) {
        if (title.getBytes(UTF_8).length > 140) throw new IllegalArgumentException("Title too long: " + title);
      }
      stations.put(field[0], new Station(field[0], field[1], field[2], field[3], titles));
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    new RadioServer(port, Path.of(args.length > 1 ? args[1] : "stubs/stations.tsv"));
    System.out.println("RadioServer: http://127.0.0.1:" + port + "/");
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String[] part = path.split("/"); // "", "hls", id, file
    boolean get = exchange.getRequestMethod().equals("GET");
    byte[] body = null;
    String type = null;
    if (get && path.equals("/api/v1/stations")) {
      body = stationsJson();
      type = "application/json; charset=utf-8";
    } else if (get && part.length == 4 && part[1].equals("hls") && stations.containsKey(part[2])) {
      long newest = newestSequence();
      long sequence = part[3].matches("\\d{1,15}\\.ts") ? Long.parseLong(part[3].replace(".ts", "")) : -1;
      if (part[3].equals("live.m3u8")) {
        body = playlist(newest);
        type = "application/vnd.apple.mpegurl";
      } else if (sequence >= 0 && sequence <= newest) {
        body = segment(stations.get(part[2]), sequence);
        type = "video/mp2t";
      }
    }
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  private byte[] stationsJson() {
    StringBuilder json = new StringBuilder("{\"stations\":[");
    for (Station station : stations.values()) {
      if (json.charAt(json.length() - 1) == '}') json.append(',');
      json.append("{\"id\":").append(quote(station.id()))
          .append(",\"name\":").append(quote(station.name()))
          .append(",\"category\":").append(quote(station.category()))
          .append(",\"sourceId\":").append(quote(station.sourceId()))
          .append(",\"hlsPath\":").append(quote("hls/" + station.id() + "/live.m3u8")).append('}');
    }
    return json.append("]}").toString().getBytes(UTF_8);
  }

  private static String quote(String value) {
    return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  /** The stream counts as begun one window before the server started, so the first poll sees a full window. */
  private long newestSequence() {
    return WINDOW_SEGMENTS - 1 + (System.nanoTime() - startedAtNanos) / (SEGMENT_SECONDS * 1_000_000_000L);
  }

  private static byte[] playlist(long newest) {
    long first = newest - WINDOW_SEGMENTS + 1;
    StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
        .append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n')
        .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
    for (long sequence = first; sequence <= newest; sequence++) {
      m3u8.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n").append(sequence).append(".ts\n");
    }
    return m3u8.toString().getBytes(UTF_8);
  }

  /** First 1024-sample frame that starts inside the segment. */
  static long firstFrame(long sequence) {
    return (sequence * SEGMENT_SECONDS * 48_000 + 1023) / 1024;
  }

  /** 90 kHz ticks; a frame is 1920 ticks. */
  static long pts(long frame) {
    return (126_000 + frame * 1920) & 0x1FFFFFFFFL;
  }

  static byte[] segment(Station station, long sequence) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PAT, PMT and ID3 send one packet a segment, audio one a frame, so the counters run on across segments.
    long counter = sequence;
    long frame = firstFrame(sequence);
    out.writeBytes(section(0, counter, 0x00, new byte[] {0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}));
    out.writeBytes(section(PMT_PID, counter, 0x02, new byte[] {
        (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0,
        0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0,
        0x15, (byte) (0xE0 | ID3_PID >> 8), (byte) ID3_PID, (byte) 0xF0, 0}));
    String title = station.titles().get((int) (sequence / SEGMENTS_PER_TITLE % station.titles().size()));
    out.writeBytes(packet(ID3_PID, counter, pes(0xBD, pts(frame), id3(title)), -1));
    for (; frame < firstFrame(sequence + 1); frame++) {
      out.writeBytes(packet(AUDIO_PID, frame, pes(0xC0, pts(frame), adts(SILENT_FRAME)), pts(frame) - 3600));
    }
    return out.toByteArray();
  }

  /** One 188-byte packet; the adaptation field carries the PCR (when not negative) and the stuffing. */
  static byte[] packet(int pid, long counter, byte[] payload, long pcr) {
    ByteBuffer packet = ByteBuffer.allocate(188);
    int adaptation = 184 - payload.length; // the whole adaptation field, its length byte included
    packet.put((byte) 0x47).put((byte) (0x40 | pid >> 8)).put((byte) pid)
        .put((byte) ((adaptation > 0 ? 0x30 : 0x10) | counter & 15));
    if (adaptation > 0) {
      packet.put((byte) (adaptation - 1));
      if (adaptation > 1) packet.put((byte) (pcr >= 0 ? 0x10 : 0x00));
      if (pcr >= 0) {
        long field = (pcr & 0x1FFFFFFFFL) << 15 | 0x3F << 9;
        for (int shift = 40; shift >= 0; shift -= 8) packet.put((byte) (field >> shift));
      }
      while (packet.position() < 188 - payload.length) packet.put((byte) 0xFF);
    }
    return packet.put(payload).array();
  }

  /** A PSI table in one packet: pointer field, section with its MPEG-2 CRC32, 0xFF fill. */
  static byte[] section(int pid, long counter, int tableId, byte[] body) {
    ByteBuffer section = ByteBuffer.allocate(8 + body.length);
    section.put((byte) tableId).putShort((short) (0xB000 | body.length + 9)).putShort((short) 1)
        .put((byte) 0xC1).put((byte) 0).put((byte) 0).put(body);
    byte[] payload = new byte[184];
    Arrays.fill(payload, (byte) 0xFF);
    payload[0] = 0;
    System.arraycopy(section.array(), 0, payload, 1, section.capacity());
    ByteBuffer.wrap(payload, 1 + section.capacity(), 4).putInt(crc32(section.array()));
    return packet(pid, counter, payload, -1);
  }

  static int crc32(byte[] data) {
    int crc = 0xFFFFFFFF;
    for (byte b : data) {
      crc ^= (b & 0xFF) << 24;
      for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
    }
    return crc;
  }

  /** PES with a PTS; data_alignment_indicator set and an explicit length, which ID3 in TS needs. */
  static byte[] pes(int streamId, long pts, byte[] payload) {
    return ByteBuffer.allocate(14 + payload.length)
        .put(new byte[] {0, 0, 1, (byte) streamId}).putShort((short) (8 + payload.length))
        .put(new byte[] {(byte) 0x84, (byte) 0x80, 5,
            (byte) (0x21 | pts >> 29 & 0x0E), (byte) (pts >> 22), (byte) (pts >> 14 & 0xFE | 1),
            (byte) (pts >> 7), (byte) (pts << 1 & 0xFE | 1)})
        .put(payload).array();
  }

  /** ADTS header: MPEG-4, no CRC, AAC-LC, 48 kHz, 2 channels. */
  static byte[] adts(byte[] raw) {
    int n = raw.length + 7;
    return ByteBuffer.allocate(n).put(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x4C, (byte) (0x80 | n >> 11),
        (byte) (n >> 3), (byte) ((n & 7) << 5 | 0x1F), (byte) 0xFC}).put(raw).array();
  }

  /** An ID3v2.4 tag with one UTF-8 TIT2 frame. */
  static byte[] id3(String title) {
    byte[] text = ("\u0003" + title).getBytes(UTF_8);
    ByteBuffer frame = ByteBuffer.allocate(10 + text.length).put("TIT2".getBytes(UTF_8))
        .putInt(syncsafe(text.length)).putShort((short) 0).put(text);
    return ByteBuffer.allocate(10 + frame.capacity()).put("ID3".getBytes(UTF_8)).put(new byte[] {4, 0, 0})
        .putInt(syncsafe(frame.capacity())).put(frame.array()).array();
  }

  static int syncsafe(int n) {
    return (n >> 21 & 0x7F) << 24 | (n >> 14 & 0x7F) << 16 | (n >> 7 & 0x7F) << 8 | n & 0x7F;
  }
}
