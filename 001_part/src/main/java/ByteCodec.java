/** Big-endian ints in byte arrays, and the game loop. */
class ByteCodec implements Runnable {
    private static Thread loop;

    static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF);
    }

    static void writeInt(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 24);
        b[offset + 1] = (byte) (value >> 16);
        b[offset + 2] = (byte) (value >> 8);
        b[offset + 3] = (byte) value;
    }

    static void init() {
        Game.randomSeed = System.currentTimeMillis();
    }

    /**
     * Called from startApp, it starts the loop thread (unless one still runs, as on a resume) and
     * returns; on that thread it ticks the game until the MIDlet is destroyed.
     */
    public void run() {
        if (Thread.currentThread() != loop) {
            if (loop == null) {
                loop = new Thread(this);
                loop.start();
            }
            return;
        }
        while (Game.app != null) {
            Game.tick();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
            }
        }
        loop = null;
    }
}
