/*
 * Lets one positive token at a time own rumble output, and only while the app is in the foreground
 * and the output reports itself available. A newer, higher token revokes the current owner and
 * cancels output before it tries to claim. Exceptions from the output become false results.
 */
package dev.dallaren.pc_kontrol;

/**
 * Keeps rumble ownership explicit; each command must refer to the activating token.
 */
public final class GameRumblePolicy {
    public interface Output {
        boolean available();
        void cancel();
        void play(int amplitude, int effectMs);
    }

    private final Output output;
    private boolean foreground;
    private int owner;
    private int lastToken;

    public GameRumblePolicy(Output output) { this.output = output; }

    public void setForeground(boolean active) { foreground = active; if (!active) { owner = 0; cancel(); } }

    public boolean activate(int token) {
        if (token <= 0) return false;
        // An older or equal token can only re-confirm the current owner: after activate(5),
        // activate(3) is false, but activate(5) again is true while still in the foreground and
        // available.
        if (token <= lastToken) return token == owner && foreground && available();
        lastToken = token; owner = 0; cancel();
        if (!foreground || !available()) return false;
        owner = token; return true;
    }

    public boolean pulse(int token, int amplitude, int effectMs) {
        // Amplitude must be 1 to 255 and the effect 1 to 150 ms.
        if (!foreground || token <= 0 || token != owner || amplitude < 1 || amplitude > 255 || effectMs < 1 || effectMs > 150) return false;
        try { output.play(amplitude, effectMs); return true; }
        catch (RuntimeException ignored) { owner = 0; cancel(); return false; }
    }

    public boolean quiet(int token) {
        if (token <= 0 || token != owner) return false;
        if (cancel()) return true;
        owner = 0; return false;
    }

    public boolean deactivate(int token) {
        if (token <= 0 || token != owner) return false;
        owner = 0; return cancel();
    }

    private boolean available() { try { return output.available(); } catch (RuntimeException ignored) { return false; } }
    private boolean cancel() { try { output.cancel(); return true; } catch (RuntimeException ignored) { return false; } }
}
