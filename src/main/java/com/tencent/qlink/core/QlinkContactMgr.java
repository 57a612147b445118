/*
 * Keeps the uin-keyed contact map and reports uins that leave or join it to QlinkLogicProcessor,
 * through onUsersGone for removals and onUsersCome for additions. putContact inserts or
 * updates without a timestamp, syncContacts reconciles with a uin-to-name map, and
 * addDiscoveredContact stamps the current time and calls startExpiryTimer. Once scheduled, the
 * expiry task runs on a Timer thread every 2 seconds and drops timed-out contacts. clear, or
 * removing the last contact through removeContactAndNotify, cancels it.
 */
package com.tencent.qlink.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkContactMgr
{
	private Timer timer;
	private QlinkLogicProcessor processor;
	private Map<Long, QlinkContact> contacts;
	
	public QlinkContactMgr(QlinkLogicProcessor processor)
	{
		this.contacts = new HashMap<Long, QlinkContact>();
		this.processor = processor;
	}

	public void clear()
	{
		this.contacts.clear();
		stopExpiryTimer();
	}

	public void putContact(long uin, int ip, short port, String nick,
			short appType)
	{
		QlinkContact contact = null;
		// An existing contact keeps its name, remark and last-seen time; only its address, nick
		// and app type are overwritten.
		if (!contacts.containsKey(uin)) {
			contact = new QlinkContact(uin, ip, port, nick, appType, 0);
			contacts.put(uin, contact);
		} else {
			contact = contacts.get(uin);
			contact.update(ip, port, nick, appType);
		}
	}

	public void removeContact(long uin)
	{
		contacts.remove(uin);
	}
	
	public int getCount()
	{
		return contacts.size();
	}

	public String getName(long uin)
	{
		if (!contacts.containsKey(uin)) {
			return null;
		}
		return contacts.get(uin).getName();
	}
	
	public int getIp(long uin)
	{
		if (!contacts.containsKey(uin)) {
			return 0;
		}
		return contacts.get(uin).getIp();
	}
	
	public short getPort(long uin)
	{
		if (!contacts.containsKey(uin)) {
			return 0;
		}
		return contacts.get(uin).getPort();
	}
	
	public String getNick(long uin)
	{
		if (!contacts.containsKey(uin)) {
			return null;
		}
		return contacts.get(uin).getNick();
	}
	
	public short getAppType(long uin)
	{
		if (!contacts.containsKey(uin)) {
			return 0;
		}
		return contacts.get(uin).getAppType();
	}
	
	public String getRemark(long uin)
	{
		if (!contacts.containsKey(uin)) {
			return null;
		}
		return contacts.get(uin).getRemark(uin);
	}
	
	public boolean containsContact(long uin)
	{
		return contacts.containsKey(uin);
	}
	
	public void setRemark(long uin, String remark)
	{
		if (!contacts.containsKey(uin)) {
			return;
		}
		contacts.get(uin).setRemark(uin, remark);
	}

	/**
	 * Example: we hold {1,2} and ucMap has {2,3}. Uin 1 goes to pendingSet and is removed, 2 is
	 * matched and dropped from ucMap, and 3 is added as a name-only contact and passed to
	 * onUsersCome.
	 */
	public void syncContacts(Map<Long, String> ucMap)
	{
		// 找出删除的好友
		Set<Long> entryID = ucMap.keySet();
		Long[] ourEntryUin = contacts.keySet().toArray(
				new Long[contacts.size()]);

		Set<Long> pendingSet = new HashSet<Long>();
		for (Long uin : ourEntryUin)
		{
			boolean isContian = false;
			for (Long eUin : entryID)
			{
				if (uin.equals(eUin))
				{
					isContian = true;
					// Removing from keySet also removes the entry from the caller's ucMap, so
					// after the loop entryID holds only new uins. The break stops the for-each
					// before its iterator advances past the removal.
					entryID.remove(eUin);
					break;
				}
			}

			if (!isContian)
			{
				pendingSet.add(uin);
			}
		}

		if (!pendingSet.isEmpty())
		{
			for (Long uin : pendingSet)
			{
				contacts.remove(uin);
			}
			processor.onUsersGone(pendingSet);
		}

		if (!entryID.isEmpty())
		{
			for (Long uin : entryID)
			{
				QlinkContact contact = new QlinkContact(uin, ucMap.get(uin));
				contacts.put(uin, contact);
			}
			processor.onUsersCome(entryID);
		}
	}

	public void addDiscoveredContact(long uin, int ip, short port, String nick,
			short appType)
	{
		QlinkContact contact = null;

		// Only contacts added here get a nonzero last-seen time, so only they can be expired by
		// the timer. A repeat discovery replaces the old entry and restarts its clock.
		contact = new QlinkContact(uin, ip, port, nick, appType,
				System.currentTimeMillis());
		contacts.put(uin, contact);

		Set<Long> comeSet = new HashSet<Long>(1);
		comeSet.add(uin);
		processor.onUsersCome(comeSet);

		startExpiryTimer();
	}

	public void removeContactAndNotify(long uin)
	{
		contacts.remove(uin);

		if (contacts.size() == 0)
		{
			stopExpiryTimer();
		}

		Set<Long> pendingSet = new HashSet<Long>(1);
		pendingSet.add(uin);
		processor.onUsersGone(pendingSet);
	}

	private void startExpiryTimer()
	{
		if (timer == null)
		{
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					expireContacts();
				}
			}, 2000, 2000);
		}
	}

	private void stopExpiryTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	private void expireContacts()
	{
		long currentTime = System.currentTimeMillis();
		Set<Long> pendingSet = new HashSet<Long>();
		// Timed-out uins are gathered first and removed after the loop, because removing from the
		// map while iterating values() would throw ConcurrentModificationException. onUsersGone
		// is called on every tick, even with an empty set.
		Iterator<QlinkContact> iter = contacts.values().iterator();
		while (iter.hasNext())
		{
			QlinkContact contact = iter.next();
			if (contact.isTimedOut(currentTime))
			{
				pendingSet.add(contact.getUin());
			}
		}
		for (Long uin : pendingSet)
		{
			contacts.remove(uin);
		}
		processor.onUsersGone(pendingSet);
	}

}
