/*
 * A data holder for an alarm command. The constructor sets its type to COMMAND_ALARM, and the
 * PendingCommand accessors read and write the alarm's message, sound, duration in milliseconds and
 * active flag.
 */
package com.syvetra.antitheft;

public class AlarmCommand extends AntitheftInfo implements PendingCommand
{
	String message = null;
	String sound = null;
	/**
	 * Zero until setDurationMillis is called. The unit is milliseconds, as the name of the
	 * accessor states.
	 */
	long durationMillis = 0;
	boolean active = false;
	
	public AlarmCommand()
	{
		super();
		setType(AntiTheftCommand.CommandType.COMMAND_ALARM);
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public void setMessage(String message) {
		this.message=message;
	}

	@Override
	public String getSound() {
		return sound;
	}

	@Override
	public void setSound(String sound) {
		this.sound=sound;
	}

	@Override
	public long getDurationMillis() {
		return durationMillis;
	}

	@Override
	public void setDurationMillis(long durationMillis) {
		this.durationMillis=durationMillis;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean value) {
		active=value;
	}



}
