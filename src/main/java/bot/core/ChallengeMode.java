package bot.core;

/**
 * ChallengeMode is an enumeration of the possible modes of activity.
 */

public enum ChallengeMode {
    /**
     * Ordinary play mode.
     */
    NORMAL,
    /**
     * Movement challenge. Radar and gun logic are skipped and the radar
     * spins continuously.
     */
    MOVEMENT_CHALLENGE,
    /**
     * Targeting challenge. Movement only resets its goal each turn.
     */
    TARGETING_CHALLENGE;
}
