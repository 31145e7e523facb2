# Stand-in sound card's clock: ALSA's file plugin (stubs/asound.conf) pipes the sound here with the
# stream's rate, channels and sample bits; this appends the bytes to /tmp/stub-sound.raw no faster
# than they would play, so that playback takes real time on a machine with no sound card.
import sys, time

rate, channels, bits = (int(arg) for arg in sys.argv[1:4])
bytes_per_second = rate * channels * bits // 8
source, out = sys.stdin.buffer, open("/tmp/stub-sound.raw", "ab")
start, sent = time.monotonic(), 0
while chunk := source.read1(8192):
    out.write(chunk)
    out.flush()
    sent += len(chunk)
    # After a pause the clock starts again from now rather than catching up at once.
    start = max(start, time.monotonic() - sent / bytes_per_second - 0.1)
    time.sleep(max(0.0, start + sent / bytes_per_second - time.monotonic()))
