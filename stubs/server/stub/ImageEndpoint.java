package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Image server for ImageLoader (loopback): GET /img?w=30&h=12&c=ff0000 answers a w x h PNG filled
 * with colour c (RRGGBB hex, default 808080). A missing or out-of-range size answers 400.
 */
public final class ImageEndpoint {

    public static void install(StubServer s) {
        s.route("GET", null, "/img", r -> {
            Map<String, String> q = r.query();
            int w, h, rgb;
            try {
                w = Integer.parseInt(q.get("w"));
                h = Integer.parseInt(q.get("h"));
                rgb = Integer.parseInt(q.getOrDefault("c", "808080"), 16);
            } catch (RuntimeException e) {
                return StubServer.Response.text(400, "bad image request");
            }
            if (w < 1 || h < 1 || w > 2048 || h > 2048) {
                return StubServer.Response.text(400, "bad image size");
            }
            return StubServer.Response.of(200, "image/png", png(w, h, rgb));
        });
    }

    /** A plain RGB PNG of one colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];  // filter byte 0, then RGB triples
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});  // 8 bit, RGB, deflate, no filter method, no interlace
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
