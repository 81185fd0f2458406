// Stand-in for a sound card, which this machine lacks: a javax.sound.sampled mixer whose Clip
// plays silently. It keeps time as a clip does (the position runs for the clip's real length),
// sends START and STOP, and stops by itself at the end, so MicroEmulator's WAV player works.
// Its SourceDataLine takes what is written at the pace a card would play it, so the JDK's
// synthesizer opens and MicroEmulator's MIDI player plays to its end.
// Registered in META-INF/services on the run and test classpath only; not in the MIDlet JAR.
package audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "MemoDict stand-in", "A mixer with no sound card", "1") {
    };
    static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO)
            return MIXER;
        throw new IllegalArgumentException(String.valueOf(info));
    }

    /** Lines common to the mixer and the clip: open state and listeners. */
    static class SilentLine implements Line {
        final Vector listeners = new Vector();
        boolean open;

        public Line.Info getLineInfo() {
            return new Line.Info(getClass());
        }
        public void open() {
            open = true;
        }
        public void close() {
            open = false;
        }
        public boolean isOpen() {
            return open;
        }
        public Control[] getControls() {
            return new Control[0];
        }
        public boolean isControlSupported(Control.Type type) {
            return false;
        }
        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }
        public void addLineListener(LineListener l) {
            listeners.addElement(l);
        }
        public void removeLineListener(LineListener l) {
            listeners.removeElement(l);
        }
        void send(LineEvent.Type type, long frame) {
            Object[] ls = listeners.toArray();
            for (int i = 0; i < ls.length; i++)
                ((LineListener) ls[i]).update(new LineEvent(this, type, frame));
        }
    }

    static class SilentMixer extends SilentLine implements Mixer {
        static final DataLine.Info CLIP = new DataLine.Info(Clip.class, null);
        static final DataLine.Info STREAM = new DataLine.Info(SourceDataLine.class, null);

        public Mixer.Info getMixerInfo() {
            return INFO;
        }
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {CLIP, STREAM};
        }
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
        }
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("only Clip and SourceDataLine");
            return info.getLineClass() == Clip.class ? (Line) new SilentClip() : new SilentStream();
        }
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }
        public Line[] getSourceLines() {
            return new Line[0];
        }
        public Line[] getTargetLines() {
            return new Line[0];
        }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }
        public void unsynchronize(Line[] lines) {
        }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /**
     * A clip that keeps its position by the clock while it runs and stops at its end.
     */
    static class SilentClip extends SilentLine implements Clip {
        AudioFormat format;
        int frames;
        // The frame position when the clip last started or was moved, and the clock then.
        long base;
        long since;
        boolean running;
        int loops;
        Thread watcher;

        /**
         * Re-opening an open clip here just replaces its data, whereas the Clip interface requires
         * an IllegalStateException when the line is already open.
         */
        public synchronized void open(AudioFormat format, byte[] data, int offset, int size) {
            this.format = format;
            frames = size / Math.max(1, format.getFrameSize());
            base = 0;
            open = true;
            send(LineEvent.Type.OPEN, 0);
        }
        public void open(AudioInputStream stream) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = stream.read(buf)) > 0;)
                out.write(buf, 0, n);
            open(stream.getFormat(), out.toByteArray(), 0, out.size());
        }
        public synchronized void close() {
            if (running)
                stop();
            if (open) {
                open = false;
                send(LineEvent.Type.CLOSE, base);
            }
        }
        public int getFrameLength() {
            return frames;
        }
        public long getMicrosecondLength() {
            return toMicros(frames);
        }
        public synchronized void setFramePosition(int frame) {
            base = Math.max(0, Math.min(frames, frame));
            since = System.currentTimeMillis();
        }
        public void setMicrosecondPosition(long us) {
            setFramePosition((int) (us * format.getFrameRate() / 1000000.0));
        }
        /**
         * The arguments are ignored here, so loop always replays from frame 0 to the end. A real
         * Clip loops only between the points set.
         */
        public void setLoopPoints(int start, int end) {
        }
        public synchronized void loop(int count) {
            loops = count;
            start();
        }
        public void drain() {
            while (isRunning()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        public void flush() {
        }
        public synchronized void start() {
            if (running || !open)
                return;
            if (base >= frames)
                base = 0;
            since = System.currentTimeMillis();
            running = true;
            send(LineEvent.Type.START, base);
            watcher = new Thread("silent clip") {
                public void run() {
                    watch(this);
                }
            };
            watcher.setDaemon(true);
            watcher.start();
        }
        // Stops the clip at its end, as a sound card would (loops go round first).
        void watch(Thread self) {
            while (true) {
                synchronized (this) {
                    if (watcher != self || !running)
                        return;
                    if (position() >= frames) {
                        if (loops != 0) {
                            if (loops > 0)
                                loops--;
                            base = 0;
                            since = System.currentTimeMillis();
                        } else {
                            base = frames;
                            running = false;
                            send(LineEvent.Type.STOP, base);
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        public synchronized void stop() {
            if (!running)
                return;
            base = position();
            running = false;
            watcher = null;
            send(LineEvent.Type.STOP, base);
        }
        public synchronized boolean isRunning() {
            return running;
        }
        public boolean isActive() {
            return isRunning();
        }
        public AudioFormat getFormat() {
            return format;
        }
        public int getBufferSize() {
            return frames * format.getFrameSize();
        }
        public int available() {
            return 0;
        }
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }
        public synchronized long getLongFramePosition() {
            return position();
        }
        public long getMicrosecondPosition() {
            return toMicros(getLongFramePosition());
        }
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
        long position() {
            if (!running)
                return base;
            long p = base + (long) ((System.currentTimeMillis() - since) * format.getFrameRate() / 1000.0);
            return Math.min(p, frames);
        }
        long toMicros(long frame) {
            return format == null ? 0 : (long) (frame * 1000000.0 / format.getFrameRate());
        }
    }

    /** A line that takes written sound at the rate a card would play it, keeping up to its buffer ahead. */
    static class SilentStream extends SilentLine implements SourceDataLine {
        AudioFormat format;
        int bufferSize;
        long written;
        long since;
        boolean running;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
        }
        public void open(AudioFormat format) {
            open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
        }
        /**
         * No check that len is a whole number of frames; a real SourceDataLine throws
         * IllegalArgumentException in that case. Instead of blocking on a full buffer, write
         * sleeps until the frames written exceed one buffer's worth of the time elapsed since
         * start.
         */
        public int write(byte[] b, int off, int len) {
            synchronized (this) {
                if (!running)
                    start();
                written += len / format.getFrameSize();
            }
            long ahead = (long) ((written - bufferSize / format.getFrameSize()) * 1000 / format.getFrameRate())
                    - (System.currentTimeMillis() - since);
            try {
                if (ahead > 0)
                    Thread.sleep(ahead);
            } catch (InterruptedException e) {
            }
            return len;
        }
        /**
         * Returns at once, whereas a real SourceDataLine's drain blocks until its queued data has
         * played.
         */
        public void drain() {
        }
        public void flush() {
        }
        public synchronized void start() {
            if (!running)
                since = System.currentTimeMillis() - (long) (written * 1000 / format.getFrameRate());
            running = true;
        }
        public synchronized void stop() {
            running = false;
        }
        public boolean isRunning() {
            return running;
        }
        public boolean isActive() {
            return running;
        }
        public AudioFormat getFormat() {
            return format;
        }
        public int getBufferSize() {
            return bufferSize;
        }
        /**
         * Always reports the whole buffer as free, whereas a real line reports only the space not
         * yet filled.
         */
        public int available() {
            return bufferSize;
        }
        public int getFramePosition() {
            return (int) written;
        }
        public long getLongFramePosition() {
            return written;
        }
        public long getMicrosecondPosition() {
            return (long) (written * 1000000.0 / format.getFrameRate());
        }
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
