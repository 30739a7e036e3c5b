/*
 * Snapshot of one robot's collected data, built by RoundRecorder and read by MessageAction on each
 * teammate. The collections are fixed at construction, while position, last firing and color are
 * plain references that may be null.
 */
package mn.team;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import app.bullet.wave.Location;

/**
 * Data a robot broadcasts to its teammates.
 */
public final class TeamMessage implements Serializable {

	/**
	 * Filled by RoundRecorder with the sender's surfing goal.
	 */
	private final Location position;

	private final Collection hits;

	private final Collection waves;

	private final Collection events;

	private final FiringRecord lastFiring;

	private final Collection firings;

	private final Collection waveFirings;

	private final Collection namedFirings;

	/**
	 * Null means no color was set for this message.
	 */
	private final Color color;

	public TeamMessage(
		Location position,
		Collection hits,
		Collection waves,
		Collection events,
		FiringRecord lastFiring,
		Collection firings,
		Collection waveFirings,
		Collection namedFirings,
		Color color)
	{
		this.position = position;
		// Each collection is copied and wrapped read-only, so the sender clearing its buffers
		// afterwards leaves the message intact and receivers cannot modify it; the elements
		// themselves are shared, not copied. A null collection argument makes the ArrayList
		// constructor throw NullPointerException.
		this.hits = Collections.unmodifiableCollection(new ArrayList(hits));
		this.waves = Collections.unmodifiableCollection(new ArrayList(waves));
		this.events = Collections.unmodifiableCollection(new ArrayList(events));
		this.lastFiring = lastFiring;
		this.firings = Collections.unmodifiableCollection(new ArrayList(firings));
		this.waveFirings
			= Collections.unmodifiableCollection(new ArrayList(waveFirings));
		this.namedFirings
			= Collections.unmodifiableCollection(new ArrayList(namedFirings));
		this.color = color;
	}

	public Location getPosition() {
		return position;
	}

	public Collection getHits() {
		return hits;
	}

	public Collection getWaves() {
		return waves;
	}

	public Collection getEvents() {
		return events;
	}

	public FiringRecord getLastFiring() {
		return lastFiring;
	}

	public Color getColor() {
		return color;
	}

	public Collection getFirings() {
		return firings;
	}

	public Collection getWaveFirings() {
		return waveFirings;
	}

	public Collection getNamedFirings() {
		return namedFirings;
	}

}
