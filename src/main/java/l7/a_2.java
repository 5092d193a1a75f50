/*
 * Extends c_2 and reads input through the 8-byte buffer o, starting with a one-byte read. After
 * that byte, f takes two flag bits into p and chooses either an 8-byte or a 1-byte follow-up read.
 * e and i turn those bytes into a value for j, and unless j returns 3 they start a further read
 * into a duplicate of i.e. g resets to a one-byte read, and d passes p to each object it creates.
 */
package l7;

import f8.e_2;

import g7.j_2;

import i7.c_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class a_2 extends c_2 {

    public final ByteBuffer o = ByteBuffer.allocate(8);

    public int p;

    public a_2(f8.c_2 channel, int maxFrameLength, long displayPlane, v7.a_2 readCallback) {
        super(channel, maxFrameLength, displayPlane, readCallback);

        ((Buffer) this.o).limit(1);

        h(this.o, this.l);
    }

    @Override
    public final j_2 d(int type) {
        j_2 frame = n.a(type);
        frame.l(this.p);
        return frame;
    }

    @Override
    public final int e() {
        ((Buffer) this.o).position(0);
        ((Buffer) this.o).limit(8);

        // Reads all 8 bytes of o from index 0, after position and limit are reset to cover the
        // whole buffer.
        int result = j(e_2.b(this.o, 0));
        if (result != 3) {
            // duplicate gives the read its own position and limit over the same content, so i.e's
            // own markers are left unchanged.
            ByteBuffer buffer = i.e.duplicate();
            h(buffer, m);
        }

        return result;
    }

    @Override
    public final void f() {
        this.p = 0;
        byte flags = this.o.get(0);
        // Byte bit 0x01 sets bit 1 of p and byte bit 0x04 sets bit 2; for example, flags 0x05 give
        // p = 3. Bit 0x02 then selects the 8-byte follow-up read.
        if ((flags & 1) > 0) {
            this.p |= 1;
        }
        if ((flags & 4) > 0) {
            this.p |= 2;
        }

        ((Buffer) this.o).position(0);
        if ((flags & 2) > 0) {
            ((Buffer) this.o).limit(8);
            h(this.o, k);
        } else {
            ((Buffer) this.o).limit(1);//always needs 1 byte for length
            h(this.o, j);
        }
    }

    @Override
    public final void g() {
        ((Buffer) this.o).position(0);
        ((Buffer) this.o).limit(1);

        h(this.o, l);
    }

    @Override
    public final int i() {
        // Masking keeps the value unsigned, so a byte of 0xFF gives 255 rather than -1.
        int unsigned = this.o.get(0) & 0xff;
        int result = j(unsigned);
        if (result != 3) {
            ByteBuffer buffer = i.e.duplicate();
            h(buffer, m);
        }

        return result;
    }

}
