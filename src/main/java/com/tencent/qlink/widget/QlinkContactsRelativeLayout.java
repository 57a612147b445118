/*
 * Shows up to five contact tiles and arranges them by how many are shown: a single contact sits in
 * the first slot, while more contacts fill the slots from the second one onwards. showContact and
 * removeContact count the occupied slots, bind or clear tiles and switch between two tip lines;
 * removal then calls rearrangeSlots to move contacts back into place. Each tile's tag holds the
 * ContactData last bound to it. Moving a contact, refreshing tiles and click listeners all read
 * the data from there. The margins of the second and third tiles are set once, at the first window
 * focus change, from measured widths.
 */
package com.tencent.qlink.widget;

import com.example.qlink.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QlinkContactsRelativeLayout extends RelativeLayout {

	private static String TAG = "QlinkContactsRelativeLayout";
	
	/**
	 * Holds one contact's data. showContact treats a uin of 0 as no contact.
	 */
	static public class ContactData {
		
		public long getUin() {
			return uin;
		}
		public void setUin(long uin) {
			this.uin = uin;
		}
		public String getHeadPath() {
			return headPath;
		}
		public void setHeadPath(String headPath) {
			this.headPath = headPath;
		}
		public String getNick() {
			return nick;
		}
		public void setNick(String nick) {
			this.nick = nick;
		}
		
		private long uin;
		private String headPath;
		private String nick;
		
		@Override
		public String toString() {
			return "uin:"+ QlinkAppUtil.toDecimalString(uin) +" nick:"+nick+" headPath:" + headPath;
		}

	};

	/**
	 * Pairs an occupied slot with its position in slots, for use by rearrangeSlots.
	 */
	class SlotIndex {
		int index = -1;
		ContactSlot slot;
	};
	
	private List<ContactSlot> slots = new ArrayList<ContactSlot>();
	
	private boolean layoutInitialized = false;
	
	private TextView tipsView;
	private TextView tipsSubView;
	
	private Context context;
	
	private QlinkContactView contactView1;
	private QlinkContactView contactView2;
	private QlinkContactView contactView3;
	private QlinkContactView contactView4;
	private QlinkContactView contactView5;
	
	private RelativeLayout contactContainer;
	
	/**
	 * uin means something only while occupied is true. Clearing a slot leaves uin and the view's
	 * tag unchanged.
	 */
	class ContactSlot {
		boolean occupied;
		long uin;
		QlinkContactView view;
		
		ContactSlot(boolean o, long u, QlinkContactView v) {
			occupied = o;
			uin = u;
			view = v;
		}
	}
	
	public QlinkContactsRelativeLayout(Context context) {
		this(context,null);
	}

	public QlinkContactsRelativeLayout(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public QlinkContactsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.fl_contacts_layout,this);
        this.context = context;
        
        contactContainer = (RelativeLayout) findViewById(R.id.fl_contacts_container);
        
        contactView1 = (QlinkContactView) findViewById(R.id.fl_contact_view_1);
        contactView2 = (QlinkContactView) findViewById(R.id.fl_contact_view_2);
        contactView3 = (QlinkContactView) findViewById(R.id.fl_contact_view_3);
        contactView4 = (QlinkContactView) findViewById(R.id.fl_contact_view_4);
        contactView5 = (QlinkContactView) findViewById(R.id.fl_contact_view_5);
        
        tipsView = (TextView) findViewById(R.id.fl_contact_tip_tv);
        tipsSubView = (TextView) findViewById(R.id.fl_contact_tip_tv_sub);
        
        contactView1.setVisibility(View.INVISIBLE);
        contactView2.setVisibility(View.INVISIBLE);
        contactView3.setVisibility(View.INVISIBLE);
        contactView4.setVisibility(View.INVISIBLE);
        contactView5.setVisibility(View.INVISIBLE);
        tipsSubView.setVisibility(View.INVISIBLE);
        tipsView.setVisibility(View.INVISIBLE);
        
        // The slot order is fixed: slot 0 is the single-contact position, and slots 1 to 4 take
        // contacts when more than one is shown.
        slots.add(new ContactSlot(false,0L,contactView1));
        slots.add(new ContactSlot(false,0L,contactView2));
        slots.add(new ContactSlot(false,0L,contactView3));
        slots.add(new ContactSlot(false,0L,contactView4));
        slots.add(new ContactSlot(false,0L,contactView5));
	}
	
	public void showContact(ContactData c) {
		long uin = c.getUin();
		// Every empty slot starts with a uin of 0, so a contact with that uin is never shown.
		if(0L == uin) {
			return;
		}
		int count = 0;
		boolean existed = false;
		// Counts occupied slots and stops early on a duplicate uin, which is then ignored.
		for(Iterator<ContactSlot> iter = slots.iterator();iter.hasNext();) {
			ContactSlot slot = iter.next();
			if(slot.occupied) {
				count += 1;
				if(uin == slot.uin) {
					existed = true;
					break;
				}
			}
		}
		if(existed) { //already in slots
			return;
		}
		
		// Placement depends on how many contacts were already shown. With one shown, that contact
		// moves from slot 0 to slot 1 and the new one goes to slot 2; later contacts take slots 3
		// and 4. With four shown, no case applies and the contact is not placed, but the tips
		// below still switch.
		switch(count) {
		case 0://head position
			bindSlot(slots.get(0),c);
			break;
		case 1://left/right position
			moveSlot(slots.get(0),slots.get(1));
			bindSlot(slots.get(2),c);
			break;
		case 2://left near right 
			bindSlot(slots.get(3),c);
			break;
		case 3:
			bindSlot(slots.get(4),c);
			break;
		//else all full
		}
		
		// count now includes the new contact. For example, a third contact keeps tipsSubView
		// visible, while a fourth switches to tipsView.
		count+=1;
		if(count>3) {
			tipsView.setVisibility(View.VISIBLE);
			tipsSubView.setVisibility(View.INVISIBLE);
		}
		else {
			tipsSubView.setVisibility(View.VISIBLE);
			tipsView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void bindSlot(ContactSlot slot, ContactData c) {
		if(null == slot || null == c) {
			return;
		}
		
		slot.occupied = true;
		slot.uin = c.getUin();
		
		QlinkContactView cv = slot.view;
		
		String headPath = c.getHeadPath();
		cv.setPortrait(headPath);
		cv.setNick(c.getNick());
		// moveSlot and refreshContacts read the contact back from this tag, so it must be set
		// every time a slot is bound.
		cv.setTag(c);
		
		Animation fadeinAnimation = AnimationUtils.loadAnimation(context, R.anim.fl_contact_fadein);
		cv.startAnimation(fadeinAnimation);
		
		cv.setVisibility(View.VISIBLE);
	}
	
	public void removeContact(long uin) {
		int count = 0;
		boolean nothingToRemove = true;
		// Clears every occupied slot holding this uin instead of stopping at the first, so count
		// ends as the number of contacts left.
		for(Iterator<ContactSlot> iter = slots.iterator();iter.hasNext();) {
			ContactSlot slot = iter.next();
			if(slot.occupied) {
				count += 1;
				if(slot.uin == uin) {
					count -= 1;
					clearSlot(slot);
					nothingToRemove = false;					
				}
			}
		}
		
		// If the uin is not shown, nothing changes, including the tips.
		if(nothingToRemove) {
			return;
		}
		
		rearrangeSlots();
		
		// For example, five shown with one removed leaves 4, which shows tipsView. A count of 1 to
		// 3 shows tipsSubView, and 0 hides both.
		if(count > 3) {
			tipsView.setVisibility(View.VISIBLE);
			tipsSubView.setVisibility(View.INVISIBLE);
		}
		else {
			if(count>0) {
				tipsSubView.setVisibility(View.VISIBLE);
				tipsView.setVisibility(View.INVISIBLE);
			}
			else {
				tipsSubView.setVisibility(View.INVISIBLE);
				tipsView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void clearSlot(ContactSlot slot) {
		if(null == slot) {
			return;
		}
		
		// Only hides the tile and marks the slot free. slot.uin and the view's tag stay as they
		// were.
		slot.occupied = false;
		slot.view.setVisibility(View.INVISIBLE);

	}
	
	private void moveSlot(ContactSlot slotFrom, ContactSlot slotTo) {
		clearSlot(slotFrom);
		// The contact is read from the source's tag after the slot is cleared. This still finds it
		// because clearSlot does not touch the tag.
		ContactData c = (ContactData) slotFrom.view.getTag();
		bindSlot(slotTo, c);
	}
	
	/**
	 * Returns the slot of the first entry whose index lies outside the inclusive range from..end,
	 * or null if every entry lies inside it.
	 */
	private ContactSlot findSlotOutsideRange(List<SlotIndex> indexes, int from, int end) {
		for(Iterator<SlotIndex> iter = indexes.iterator();iter.hasNext();) {
			SlotIndex idx = iter.next();
			if(!(idx.index >=from && idx.index <= end)) {
				return idx.slot;
			}
		}
		return null;
	}
	
	private void rearrangeSlots() {
		// This list of occupied slots is built once, before any move, and is not updated as
		// contacts are moved.
		List<SlotIndex> occupiedSlots = new ArrayList<SlotIndex>();

		for(int i = 0;i<slots.size();i++) {
			ContactSlot slot = slots.get(i);
			if(!slot.occupied) {
				continue;
			}
			SlotIndex idx = new SlotIndex();
			idx.index = i;
			idx.slot = slot;
			occupiedSlots.add(idx);
		}
		
		int count = occupiedSlots.size();
		// With two or more contacts the target range is slots 1 to count; a single contact belongs
		// in slot 0.
		int firstIndex = 1;
		int lastIndex = count;
		
		// A lone contact that is not in slot 0 is moved there.
		if(1 == count) {
			ContactSlot slot = slots.get(firstIndex-1);
			if(!slot.occupied) {
				SlotIndex idx = occupiedSlots.get(0);
				moveSlot(idx.slot, slots.get(firstIndex-1));
			}
		}
		else {
			// Each empty slot in 1..count takes the first list entry outside that range. For
			// example, with slots 1, 2 and 4 occupied (count 3), slot 3 takes the contact from
			// slot 4. With no contacts, the loop runs from 1 to 0 and does nothing.
			for(int i = firstIndex;i<=lastIndex;i++) {
				ContactSlot slot = slots.get(i);
				if(!slot.occupied) {
					ContactSlot slotWithContact = findSlotOutsideRange(occupiedSlots, firstIndex, lastIndex);
					if(null != slotWithContact) {
						moveSlot(slotWithContact,slot);
					}
				}
			}
		}
	}
	
	/*
	 * 刷新所有视图的用户信息
	 * 用于更新头像
	 */
	public void refreshContacts() {
		// Runs over all five slots, including free ones. A hidden tile that was bound before still
		// has its old tag and is refreshed with it.
		for(Iterator<ContactSlot> iter = slots.iterator();iter.hasNext();) {
			ContactSlot slot = iter.next();
			QlinkContactView cv = slot.view;
			ContactData cd = (ContactData) cv.getTag();
			if(null != cd) {
				cv.setPortrait(cd.getHeadPath());
				cv.setNick(cd.getNick());
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Runs once, at the first focus change, whether focus is gained or lost. The flag is set
		// before measuring, so widths that are zero at that moment are not measured again.
		if(false == layoutInitialized) {
			layoutInitialized = true;
			
			int containerWidth = this.getWidth();
			int contactViewWidth = contactView1.getWidth();
			
			
			// For example, a container of 1080 and a tile of 200 give 270 - 100 = 170. If the
			// result is not positive, the second formula is tried, then a fixed 30 px.
			int leftMargin = containerWidth/4-contactViewWidth/2;
			if(leftMargin<=0) {
				leftMargin = (containerWidth-2*contactViewWidth)/4;
			}
			if(leftMargin<=0) {
				leftMargin = 30;
			}
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contactView2.getLayoutParams();
			layoutParams.leftMargin = leftMargin;
			contactView2.setLayoutParams(layoutParams);
			contactView2.invalidate();
		    
			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) contactView3.getLayoutParams();
			// contactView3 gets the same value as a right margin, so both tiles are inset equally
			// from their sides.
			layoutParams2.rightMargin = leftMargin;
		    contactView3.setLayoutParams(layoutParams2);
		    contactView3.invalidate();
		}
	}
	
	public void setContactViewClickListener(View.OnClickListener listener) {
		for(Iterator<ContactSlot> iter = slots.iterator();iter.hasNext();) {
			ContactSlot slot = iter.next();
			if(null != slot && null != slot.view) {
				// The clicked view's tag holds the ContactData last bound to it, which a listener
				// can read with getTag.
				slot.view.setOnClickListener(listener);
			}
		}
	}
	
	public void setTips(String tips) {
		// Both tip views get the same text; showContact and removeContact decide which one is
		// visible.
		tipsView.setText(tips);
		tipsSubView.setText(tips);
	}
}
