/*
 * Serializable snapshot of player state: volume, times, playback state string, aspect ratio,
 * flags, rate, optional stats and the current track. The state string drives the isPlaying,
 * isPaused and isStopped checks, and ToggleAspectAction reads the aspect ratio from here to choose
 * the next one.
 */
package com.cydero.remot.wifi.vlc.model;

import java.io.Serializable;

public final class Status
        implements Serializable
{
    /**
     * Fixed version id, so Java does not derive a new one when fields are added or removed.
     */
    private static final long serialVersionUID = 1L;
    private int volume;
    private int length;
    private int time;
    private String state;
    private String aspectRatio;
    private double position;
    private boolean fullscreen;
    private boolean random;
    private boolean loop;
    private boolean repeat;
    private double rate;
    /**
     * Null until setStats is called; callers of getStats must handle that.
     */
    private Stats stats;
    /**
     * Created with the object and never replaced, so getTrack always returns the same non-null
     * Track instance; there is no setter.
     */
    private final Track track = new Track();

    public int getVolume()
    {
        return this.volume;
    }

    public int getLength()
    {
        return this.length;
    }

    public int getTime()
    {
        return this.time;
    }

    public boolean isPlaying()
    {
        // Exact, case-sensitive match; a null state makes all three state checks false, and a
        // string such as "Playing" matches none of them.
        return "playing".equals(this.state);
    }

    public boolean isPaused()
    {
        return "paused".equals(this.state);
    }

    public boolean isStopped()
    {
        // The stopped check compares with "stop", not "stopped", so the state value must match
        // that spelling exactly.
        return "stop".equals(this.state);
    }

    public double getRate()
    {
        return this.rate;
    }

    public void setRate(double rate)
    {
        this.rate = rate;
    }

    public Stats getStats()
    {
        return this.stats;
    }

    public void setStats(Stats stats)
    {
        this.stats = stats;
    }

    public String getState()
    {
        return this.state;
    }

    public double getPosition()
    {
        return this.position;
    }

    public boolean isFullscreen()
    {
        return this.fullscreen;
    }

    public boolean isRandom()
    {
        return this.random;
    }

    public boolean isLoop()
    {
        return this.loop;
    }

    public boolean isRepeat()
    {
        return this.repeat;
    }

    public void setVolume(int volume)
    {
        this.volume = volume;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public void setPosition(double position)
    {
        this.position = position;
    }

    public void setFullscreen(boolean fullscreen)
    {
        this.fullscreen = fullscreen;
    }

    public void setRandom(boolean random)
    {
        this.random = random;
    }

    public void setLoop(boolean loop)
    {
        this.loop = loop;
    }

    public void setRepeat(boolean repeat)
    {
        this.repeat = repeat;
    }

    public String getAspectRatio()
    {
        return this.aspectRatio;
    }

    public void setAspectRatio(String aspectRatio)
    {
        this.aspectRatio = aspectRatio;
    }

    public Track getTrack()
    {
        return this.track;
    }

    @Override
    public String toString()
    {
        return "Status{volume=" + this.volume + ", length=" + this.length + ", time=" + this.time + ", state='" + this.state + '\'' + ", aspectRatio='" + this.aspectRatio + '\'' + ", position=" + this.position + ", fullscreen=" + this.fullscreen + ", random=" + this.random + ", loop=" + this.loop + ", repeat=" + this.repeat + ", rate=" + this.rate + ", stats=" + this.stats + ", track=" + this.track + '}';
    }
}
