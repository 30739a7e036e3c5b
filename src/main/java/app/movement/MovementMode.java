/*
 * Lists the two movement modes, ANTI_GRAVITY and WAVE_SURFING, as fixed constants.
 */
package app.movement;

public enum MovementMode {
	ANTI_GRAVITY, WAVE_SURFING
}
