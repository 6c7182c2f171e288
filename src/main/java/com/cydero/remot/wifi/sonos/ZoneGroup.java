/*
 * Models one Sonos zone group. parse builds groups from zone topology XML and stores member player
 * locations and the coordinator's location, which the group resolves into ZonePlayer objects only
 * through the linked SonosWifiRemote. linkToRemote must be called before getCoordinator,
 * getMembers or isValid, since all three dereference that remote. Volume, mute, tone and polling
 * calls fan out to each member that still resolves, and update copies a freshly parsed group's
 * state into this instance so the same object stays in use.
 */
package com.cydero.remot.wifi.sonos;

import com.cydero.remot.wifi.sonos.xml.XMLHelper;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ZoneGroup implements Volume {

	/**
	 * Notification contract for a group appearing, changing or disappearing.
	 */
	public interface GroupListener {
		void groupFound(ZoneGroup group);
		void groupChanged(ZoneGroup group);
		void groupLost(ZoneGroup group);
	}
	/**
	 * Member player locations in document order; the coordinator's location is one of them when a
	 * match was found.
	 */
	private List<String> members = new ArrayList<String>();
	private String coordinatorLocation;
	private String id;
	private String name;
	
	private SonosWifiRemote remote;
    private ArrayList<String> memberNames;
	
	public ZoneGroup(String id) {
        memberNames = new ArrayList<String>();
		this.id = id;
	}
	
	/**
	 * Also registers the remote as the coordinator's change listener, so coordinator updates reach
	 * the remote.
	 */
	public void linkToRemote(SonosWifiRemote remote) {
		this.remote = remote;
		if (getCoordinator() != null) {
			getCoordinator().setListener(this.remote);
		}
	}
	
	public void unlinkRemote() {
		if (getCoordinator() != null) {
			getCoordinator().setListener(null);
		}
		this.remote = null;
	}
	
	/**
	 * A ZoneGroup element marked Invisible="1" yields no group, and its members are ignored. In a
	 * visible group, any member flagged Invisible or IsZoneBridge removes the whole group from the
	 * result, though later members are still recorded on the dropped object. Example: members A
	 * (the coordinator) and B give the name "A + B" and A's location as coordinatorLocation.
	 */
	public static List<ZoneGroup> parse(String text) {
		final List<ZoneGroup> res = new ArrayList<ZoneGroup>();
		
		XMLHelper.parseXML(text, new DefaultHandler() {
			private ZoneGroup current;
			private String coordinatorId;
            private StringBuilder nameBuilder;
            private String sep = "";
			
			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				if ("ZoneGroup".equals(localName)) {
					if (!"1".equals(attributes.getValue("Invisible"))) {
                        // Reset for each group so the " + " separator does not carry over from the
                        // previous group's name.
                        nameBuilder = new StringBuilder();
                        sep = "";
						current = new ZoneGroup(attributes.getValue("ID"));
						res.add(current);
						coordinatorId = attributes.getValue("Coordinator");
					} else {
						current = null;
						nameBuilder = null;
					}
				} else if ("ZoneGroupMember".equals(localName) && current != null) {
					if (!"1".equals(attributes.getValue("Invisible")) && !"1".equals(attributes.getValue("IsZoneBridge"))) {
						String location = attributes.getValue("Location");
						nameBuilder.append(sep).append(attributes.getValue("ZoneName"));
                        current.memberNames.add(attributes.getValue("ZoneName"));
                        sep = " + ";
						current.members.add(location);
						// Only the member whose UUID equals the group's Coordinator attribute sets
						// the location; if none matches, it stays null.
						if (attributes.getValue("UUID").equals(coordinatorId)) {
							current.coordinatorLocation = location;
						}	
					} else {
						res.remove(current);
					}
				}
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				if ("ZoneGroup".equals(localName)) {
                    // nameBuilder is null while no visible group is open.
                    if (nameBuilder != null) {
                        current.name = nameBuilder.toString();
                        // Only the display names are sorted; members keeps document order.
                        Collections.sort(current.memberNames);
                    }
				}
			}
		});
		
		return res;
	}

	public String getName() {
		return name;
	}

	/**
	 * Resolved through the remote on every call, so it follows the remote's current players; a
	 * location the remote rejects gives null.
	 */
	public ZonePlayer getCoordinator() {
		try {
			return remote.getPlayer(getCoordinatorLocation());
		} catch(IllegalArgumentException e) {
			Debug.e("ZoneGroup.getCoordinator", "failed to get coordinator: " + e.getMessage());
			return null;
		}
	}

	public String getCoordinatorLocation() {
		return coordinatorLocation;
	}
	
	/**
	 * Builds a new list on each call and skips locations that fail to resolve, so the result can
	 * be shorter than members.
	 */
	public List<ZonePlayer> getMembers() {
		List<ZonePlayer> res = new ArrayList<ZonePlayer>();
		for (String location : members) {
			try {
				res.add(remote.getPlayer(location));
			} catch(IllegalArgumentException e) {
				// not there anymore
			} catch(Exception e) {
				
			}
		}
		return res;
	}
	
	/**
	 * Matches by location string, not by player object.
	 */
	public boolean contains(ZonePlayer player) {
		for (String loc : members) {
			if (player.getLocation().equals(loc)) {
				return true;
			}
		}
		return false;
	}

	public String getId() {
		return id;
	}
	
	public boolean isValid() {
		try {
			remote.getPlayer(coordinatorLocation);
			return true;
		} catch (IllegalArgumentException e) {
			Debug.e("ZoneGroup.isValid", "group not valid: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Equality and hashing use only the id, so a group with changed members still equals an older
	 * copy; isSame also compares members.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof ZoneGroup && id.equals(((ZoneGroup) o).id);
	}

    /**
     * Member lists are compared as sets, so order and duplicates don't matter: [a, b] matches [b,
     * a, a].
     */
    public boolean isSame(ZoneGroup other) {
        if (!id.equals(other.getId())) {
            return false;
        }
        List<String> otherMembers = other.getRawMembers();
        if (!members.containsAll(otherMembers) || !otherMembers.containsAll(members)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the live internal list.
     */
    public List<String> getRawMembers() {
        return members;
    }

    /**
     * The source group's lists are shared rather than copied, and this group keeps its own id.
     */
    public void update(ZoneGroup group) {
        coordinatorLocation = group.coordinatorLocation;
        members = group.members;
        name = group.name;
        memberNames = group.memberNames;
    }

	/**
	 * Truncated integer mean of the resolvable members' volumes, so 33 and 34 give 33; with no
	 * members it returns 0.
	 */
	@Override
	public int getVolume() {
		List<ZonePlayer> ms = getMembers();
		int vol = 0;
		int size = ms.size();
		if (size == 0) return 0;
		for (ZonePlayer m : ms) {
			vol += m.getVolume();
		}
		return vol / size;
	}

	/**
	 * Toggles only the members whose state differs, because the player exposes a toggle rather
	 * than a setter.
	 */
	public void setMute(boolean mute) {
		List<ZonePlayer> ms = getMembers();
		for (ZonePlayer m : ms) {
			if (mute != m.isMute()) {
				m.toggleMute();
			}
		}
	}

	public void setBass(int bass) {
		List<ZonePlayer> ms = getMembers();
		for (ZonePlayer m : ms) {
			m.controlBass(bass);
		}
	}
	public void setTreble(int treble) {
		List<ZonePlayer> ms = getMembers();
		for (ZonePlayer m : ms) {
			m.controlTreble(treble);
		}
	}
	public void setBalance(int balance) {
		List<ZonePlayer> ms = getMembers();
		for (ZonePlayer m : ms) {
			m.controlBalance(balance);
		}
	}
	
	/**
	 * True when every member is muted, which includes the case where none resolve.
	 */
	public boolean isMute() {
		List<ZonePlayer> ms = getMembers();
		for (ZonePlayer m : ms) {
			if (!m.isMute()) {
				return false;
			}
		}
		return true;
	}

    @Override
	public boolean controlVolume(int volume) {
		return setVolume(volume);
	}

	/**
	 * Shifts each member by the gap between the target and the current average, keeping their
	 * relative levels. Example: members at 20 and 40 average 30, so a target of 50 gives diff 20
	 * and new levels 40 and 60. Each level is clamped to 0..100, so the new average can miss the
	 * target.
	 */
	public boolean setVolume(int volume) {
		int old = getVolume();
		int diff = volume - old;
		boolean success = true;
		List<ZonePlayer> ms = getMembers();
		for (ZonePlayer m : ms) {
			int localVol = m.getVolume() + diff;
			if (localVol < 0) localVol = 0;
			if (localVol > 100) localVol = 100;
			// after the first failure the remaining players are left untouched
			if (success && !m.controlVolume(localVol)) {
				success = false;
			}
		}
		
		return success;
	}

    /**
     * Starts polling on each resolvable member; stopChecking undoes this the same way.
     */
    public void startChecking() {
        List<ZonePlayer> ms = getMembers();
        for (ZonePlayer m : ms) {
            m.startChecking();
        }
    }

    public void stopChecking() {
        List<ZonePlayer> ms = getMembers();
        for (ZonePlayer m : ms) {
            m.stopChecking();
        }
    }

    @Override
    public String toString() {
        return "ZoneGroup{" +
                "members=" + members +
                ", coordinatorLocation='" + coordinatorLocation + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    public ArrayList<String> getMemberNames() {
        return memberNames;
    }
}
