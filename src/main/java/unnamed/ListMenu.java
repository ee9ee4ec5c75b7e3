/*
 * A combo-box form item: a bold title row sits above a bordered box that shows the current choice
 * and an arrow, and the fire key opens a TypeAheadList screen holding the options. In
 * single-select mode the options are wrapped LabelItems tracked by selectedIndex. In multi-select
 * mode they are CheckItems, and paint rebuilds the shown text from the checked ones on every call.
 * An optional select-all CheckItem and a separator take rows 0 and 1, and onItemChanged pushes its
 * state to every row from 2 on.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu extends LabelItem implements ChangeListener {
	private static StringTable strings = StringTable.getInstance();
	
	/**
	 * Read by paint, getChecked, getSelectedItem and getSelectedLabel in single-select mode, and
	 * changed by this class only through setSelectedIndex.
	 */
	public int selectedIndex=0;
	public TypeAheadList list=null;
	public boolean selectAll=false;
	public boolean multiSelect=false;
	public LabelItem titleItem=new LabelItem("");
	
	/**
	 * May be null if loading fails, so paint draws the arrow box without the image.
	 */
	private Image arrow=Display.loadImage("/combo.png");

	public ListMenu(String title, boolean multiSelectAble) {
		this(title, multiSelectAble, false);
	}
	
	public ListMenu(String title, boolean multiSelectAble, boolean addSelectAll) {
		super("");
		selectable=true;
		
		this.selectAll=addSelectAll;
		this.multiSelect=multiSelectAble;
		
		titleItem.setText(title);
		
		this.drawBorder=false;
		list=new TypeAheadList(this, title);
		spacing=6;
		
		Font f=Theme.getFont();
		Font boldfont=Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize());
		titleItem.font=boldfont;
		titleItem.selectable=true;
		
		this.setTextColor(Theme.textColor);
		this.setBackground(Theme.selectionColor);
		this.textColor=Theme.textColor;
				
		titleItem.setBackground(Theme.selectionColor);
		titleItem.textColor=Theme.backgroundColor;
		titleItem.setWrap(true, Display.getInstance().getWidth()-20);
		
		// These two rows must stay at indices 0 and 1, because onItemChanged starts at 2 and paint
		// skips row 0.
		if (addSelectAll) {
			// Starts checked with the label of string 210, matching the label onItemChanged gives
			// for the checked state.
			CheckItem ci=new CheckItem(strings.getString(210), true);
			ci.changeListener=this;
			
			list.items.addItem(ci);
			
			ColorBlock ln=new ColorBlock(3, Theme.accentColor);
			list.items.addItem(ln);
			ci.setWrap(false, -1);
			ci.selectable=true;
		}
	}
	
	public final void setFocused(boolean focused) {
		
		titleItem.setFocused(focused);
		
		super.setFocused(focused);
	}
	
	public final int getHeight(Graphics g) {
		// The 6 extra pixels are the 3-pixel frame on each side that paint fills around the text
		// box.
		height=super.getHeight(g)+titleItem.getHeight(g)+6;
		return height;
	}
	
	public final void paint(Graphics g, int width,int height) {
		// first set the text for ourselves
		Vector items=this.list.items.items;
		if (this.multiSelect==false) {
			// Guards an empty list and a negative index.
			if (items.size()>0 && this.selectedIndex>=0)
				this.text=((LabelItem)items.elementAt(this.selectedIndex)).text;
		}
		else {
			this.text="";
			if (items.size()>0) {
				for (int i=0;i<items.size();i++) {
					Object o=items.elementAt(i);
					if (o instanceof CheckItem) {
						CheckItem checkItem=(CheckItem)o;
						// Row 0 is the select-all toggle, so its label is never added to the
						// summary.
						if (this.selectAll && i==0) {
							
						}
						else {
							if (checkItem.checked) {
								// With A and B checked, the text becomes "A" and then "A, B".
								if (this.text.equals("")) {
									this.text+=checkItem.text;
								}
								else {
									this.text=this.text+", "+checkItem.text;
								}
							}
						}
					}
				}
			}
		}		

		this.height=height;
		
		int th=this.titleItem.getHeight(g);
		
		titleItem.paint(g, width, th);
		// Shifts down so the box and the parent text are drawn below the title.
		g.translate(0, th);
		
		int mainHeight=super.getHeight(g);
		g.setColor(Theme.backgroundColor);
		// Fills mainHeight+6, which leaves 3 pixels of frame above and below the text.
		g.fillRect(0,0,width, mainHeight+6);
		
		g.fillRect(2, 2, width-2-1-1, mainHeight+4-1-1);
		
		this.paintRect(g,1,1,width-2, mainHeight+4);
		// Insets the text by 3 pixels, and the width passed to super shrinks by 6 to match.
		g.translate(3,3);
		super.paint(g, width-6, mainHeight);
		
		// now we need to draw the actual combo arrow
		g.setColor(Theme.accentColor);
		// Draws the arrow box 20 pixels wide at the right edge, inside the inset area.
		g.fillRect(width-20-6,0,20,mainHeight);
		if (arrow!=null) {
			// Centres the image in the box; for a 10-pixel arrow, left is width-26+5.
			int left=width-20-6+(20-arrow.getWidth())/2;
			int top=(mainHeight-arrow.getHeight())/2;
			g.drawImage(arrow,left,top,Graphics.TOP|Graphics.LEFT);
		}
		// undo the two translations above so the rows below land where the list expects
		g.translate(-3, -3-th);
	}

	public final LabelItem addItem(String label) {
		LabelItem item=null;
		if (this.multiSelect==false) {
			item=new LabelItem(label);
			item.setWrap(true, Display.getInstance().getWidth()-20);
		}
		else
			item=new CheckItem(label);
		this.list.items.addItem(item);
		item.selectable=true;
		return item;	
	}
	
	public final LabelItem insertItem(String label, int index) {
		LabelItem item=null;
		if (this.multiSelect==false) {
			item=new LabelItem(label);
			item.setWrap(true, Display.getInstance().getWidth()-20);
		}
		else
			item=new CheckItem(label);
		this.list.items.insertItem(item, index);
		item.selectable=true;
		
		return item;
	}
	
	public final boolean handleKey(int keyCode) {
		Display d=Display.getInstance();
		int type=d.getGameAction(keyCode);
		
		// Fire opens the list and returns false without passing the key to super.
		if (type==Canvas.FIRE) {
			this.show();
			return false;
		}
		else {
			return super.handleKey(keyCode);
		}
	}
	
	public final void show() {
		// Somehow, the selected entry has been reset.
		if (this.list.items.focusIndex<0) {
			// An empty list is shown with no focused row.
			if (this.list.items.items.size()>0) {
				this.setSelectedIndex(0);
			}
		}
		
		Display.getInstance().showWith(this.list, true, Display.getInstance().current());
	}
	
	/**
	 * Counts every row, including the separator, so the indices are positions in the list; plain
	 * LabelItems never count, so single-select mode gives an empty array.
	 */
	public final int[] getSelectedIndices() {
		Vector vec=new Vector(5);
		int index=0;
		for (Enumeration e=list.items.items.elements();e.hasMoreElements();) {
			Object o=e.nextElement();
			if (o instanceof CheckItem) {
				CheckItem ci=(CheckItem)o;
				if (ci.checked)
					vec.addElement(new Integer(index));
			}
			index++;
		}
		int[] ar=new int[vec.size()];
		Integer integer=null;
		for (int i=0;i<ar.length;i++) {
			integer=(Integer)vec.elementAt(i);
			ar[i]=integer.intValue();
		}
		
		return ar;
	}
	
	public final boolean[] getChecked() {
		// Gives one entry per row; in single-select mode only selectedIndex is true.
		boolean[] vals=new boolean[this.list.items.items.size()];
		if (this.multiSelect) {
			for (int i=0;i<vals.length;i++){
				Object o=this.list.items.items.elementAt(i);
				vals[i]=o instanceof CheckItem && ((CheckItem)o).checked;
			}
		}
		else {
			if (this.selectedIndex>=0 && this.list.items.items.size()>0)
				vals[this.selectedIndex]=true;
		}
		
		return vals;
	}
	
	public final Item getSelectedItem() {
		Vector items=this.list.items.items;
		// selectedIndex must be a valid row, otherwise elementAt throws.
		return (Item)items.elementAt(this.selectedIndex);
	}
	
	public final String[] getSelectedStrings() {
		// Only checked CheckItems appear, in list order, including the select-all row if it is
		// checked.
		int[] indices=this.getSelectedIndices();
		
		String[] vals=new String[indices.length];
		for (int i=0;i<indices.length;i++) {
			LabelItem item=(LabelItem)this.list.items.items.elementAt(indices[i]);
			vals[i]=item.text;
		}
		
		return vals;
	}
	
	public final String getSelectedLabel() {
		return ((LabelItem)this.list.items.items.elementAt(this.selectedIndex)).text;
	}
	
	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex=selectedIndex;
		
		// Unwraps the old focused row so that only the focused label wraps to screen width minus
		// 20.
		Item previous=this.list.items.getFocused();
		if (previous instanceof LabelItem)
			((LabelItem)previous).setWrap(false,-1);
		
		this.list.items.setFocusIndex(selectedIndex);
		Item current=this.list.items.getFocused();
		if (current instanceof LabelItem)
			((LabelItem)current).setWrap(true, Display.getInstance().getWidth()-20);
		
		// Marks the item for repaint so paint picks up the new text.
		dirty=true;		
	}

	public final void setChecked(boolean[] vals) {
		// Ignored unless in multi-select mode with exactly one value per row; non-check rows skip
		// their value.
		if (this.multiSelect==false || vals==null || vals.length!=this.list.items.items.size()) return;

		for (int i=0;i<vals.length;i++) {
			Object o=this.list.items.items.elementAt(i);
			if (o instanceof CheckItem)
				((CheckItem)o).setChecked(vals[i]);
		}
		dirty=true;
	}
	
	public final void setActive(boolean active) {
		super.setActive(active);
	}
	
	/**
	 * Only the select-all CheckItem registers this listener, so item is always that toggle.
	 */
	public final void onItemChanged(Item item) {
		if (item instanceof CheckItem) {
			CheckItem ci=(CheckItem)item;
			Vector items=this.list.items.items;
			boolean checked=ci.checked;
			
			// The label switches between strings 210 and 209 to match the toggle's state.
			if (checked) ci.setText(strings.getString(210));
			else ci.setText(strings.getString(209));
			
			// skip the select-all entry and its separator
			for (int i=2;i<items.size();i++) {
				// Assumes every row from 2 on is a CheckItem, which holds when all rows came from
				// addItem or insertItem in multi-select mode.
				CheckItem ci1=(CheckItem)items.elementAt(i);
				ci1.setChecked(checked);
			}			
		}
	}
	
	public static StringTable getStrings() {
		return strings;
	}


}
