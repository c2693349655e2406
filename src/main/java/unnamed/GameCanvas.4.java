package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen inventory canvas whose state is static and shared. Paint code reads these fields,
 * and the cached detail text persists between frames.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	
	public static String[][] textTable; 

	private static String[][] nameTable; 

	private static String equipData; 

	private static String infoC; 

	private static String itemName; 

	private static int forgeMode; 


	public static int level; 

	public static boolean canCraft; 

	public static int selectedIndex; 

	public static int equippedIndex; 

	public static int drawCounter; 

	private static long bitmask; 

	private static String cachedName; 

	public static int anchorY; 

	public static int mode2; 

	public static int panelState; 



	public static int[] charWidths; 

	private static String cachedDetail; 

	private static int frameCount; 

	private static int scrollX; 

	private static int discardCount; 

	public static int cursorZone; 

	private static final String[] craftHints; 



	private static final String[] qualityNames; 

	private static int listScroll; 


	
	/**
	 * Draws the bag grid, the equip column and seven stat rows, then the overlay chosen by mode2:
	 * 0 scrolling hint, 1 status or detail line, 2 action menu and stat deltas, 3 and 4 discard
	 * count picker.
	 */
	public static void paintInventory(Graphics graphics) 
	{
    int y = 10;
    int rowHeight = Layout.rowHeight; 

    drawItemGrid(graphics, selectedIndex, 140);
    Assets.sprites.drawFrame(graphics, 68, 200, 73);
    TextDrawer.drawText(graphics, Assets.font, 83, 201, GameData.player.headerLabels[0], 9, false, true);
    int slotY = 15;
    
    for(int slot = 0; slot < GameData.player.equipSlots.length; ++slot)
    {
    	int typeId = GameData.player.getField(0, GameData.player.equipSlots[slot]);  
        Assets.slotFrame.drawFrame(graphics, 19, slotY - 1, 0);
        graphics.setColor(0x120A);
        graphics.fillRect(20, slotY, 20, 18);
        
        if(GameData.player.getField(1, GameData.player.equipSlots[slot]) != 0)
        {
        	drawItemSlot(graphics, 1, getAttrValue(1, typeId), 19, slotY - 1);
        }
        
        if(slot == equippedIndex)
        {
        	drawSelectionFrame(graphics, 19, slotY - 1, 21, 19);
        }
        
        if(GameData.player.getField(6, GameData.player.equipSlots[slot]) != 0)
        {
        	drawSlotIcon(graphics, 43, slotY - 5, GameData.player.getField(6, GameData.player.equipSlots[slot]));
        }
        
        if(GameData.player.getField(7, GameData.player.equipSlots[slot]) != 0)
        {
        	drawSlotIcon(graphics, 43, slotY + 3, GameData.player.getField(7, GameData.player.equipSlots[slot]));
        }
        
        if(GameData.player.getField(8, GameData.player.equipSlots[slot]) != 0)
        {
        	drawSlotIcon(graphics, 43, slotY + 11, GameData.player.getField(8, GameData.player.equipSlots[slot]));
        }
        
        slotY += 22;
    }

    int index = 0;
    graphics.setColor(0x49, 0x92, 0x7A);
    graphics.drawLine(64, 10, 169, 10);
    graphics.drawLine(64, 126, 169, 126);
    graphics.setColor(0xC, 0x30, 0x20);
    graphics.drawLine(64, 11, 169, 11);
    graphics.drawLine(64, 124, 169, 124);
    graphics.drawLine(64, 125, 169, 125);
    y += 3;
    int rowY = 13;

    
    for(int row = 0; row < 7; ++row)
    {
        Assets.sprites.drawFrame(graphics, 64, rowY, 82);
        Assets.sprites.drawFrame(graphics, 170, rowY, 0x80000052);
        graphics.setColor(0xC, 0x30, 0x20);
        graphics.drawLine(64, rowY - 1, 169, rowY - 1);
        graphics.setColor(0x5, 0x42, 0x35);
        graphics.fillRect(69, rowY, 96, 15);
        Assets.sprites.drawFrame(graphics, 70, rowY + 1, row + 52);
        
        if(row == 0)
        {
            // The digit count plus one leaves a space before the following glyph, at 5 pixels per
            // character. For example, 120 gold gives length 4, so the next glyph starts at x 123.
            int length = new StringBuffer().append("").append(GameData.player.gold).toString().length();
            TextDrawer.drawText(graphics, Assets.font, 102, rowY + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2, GameData.player.gold, 9, false, true);
            ++length;
            drawNumber(graphics, -1, 102 + length * 5 + 1, rowY + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2, 0);
            TextDrawer.drawText(graphics, Assets.font, 102 + length * 5 + 1, rowY + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2, GameData.player.statLabels[row], 9, false, true);
        }
        else if(row == 1)
        {
            int length = new StringBuffer().append("").append(GameData.player.gems).toString().length();
            TextDrawer.drawText(graphics, Assets.font, 102, rowY + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2,GameData.player.gems, 9, false, true);
            ++length;
            drawNumber(graphics, -1, 102 + length * 5 + 1, rowY + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2, 0);
            TextDrawer.drawText(graphics, Assets.font, 102 + length * 5 + 1, rowY + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2, GameData.player.statLabels[row], 9, false, true);
        }
        else
        {
            TextDrawer.drawText(graphics, Assets.font, 102, rowY + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2,GameData.player.statLabels[row], 9, false, true);
        }
        
        rowY += 16;
    }
    
    if(mode2 == 0)
    {
    	// Confines the hint to a 148-pixel strip ending at y 205, so wrapped copies are cut off at
    	// both ends.
    	graphics.setClip(14, 205 - rowHeight, 148, rowHeight);
        graphics.setColor(0x33, 0x5D, 0x4F);
        
        // On the first frame the hint starts at 162, then moves 3 pixels left per frame.
        if(frameCount == 0)
        {
        	scrollX = 162;
        }				
        else
        {
        	scrollX -= 3;
        }

        scrollX = drawScrollingText(graphics, "上下左右键选择，中键确定。", scrollX, 205, 20);
    }

    ++frameCount;

    switch(mode2)
    {
    case 1:
        // the countdown bands select which status message is shown
        if(listScroll-- > 21)
        {
        	GameData.player.drawText(graphics, "物品已丢弃。", 136, 241 - rowHeight, 0xFFC772);
            if(listScroll == 21)
            {
            	listScroll = 0;
            	return;
            }
        }
        else if(listScroll > 13)
        {
        	GameData.player.drawText(graphics, "装备已丢弃。", 136, 241 - rowHeight, 0xFFC772);
            if(listScroll == 14)
            {
            	listScroll = 0;
            	return;
            }
        }
        else if(listScroll > 6)
        {
        	GameData.player.drawText(graphics, "装备已卸下", 136, 241 - rowHeight, 0xFFC772);
            if(listScroll == 7)
            {
            	listScroll = 0;
            	return;
            }
        }
        else if(listScroll > 0)
        {
        	GameData.player.drawText(graphics, "物品栏已满，无法卸载。", 136, 241 - rowHeight, 0xFF4F57);
        }
        else if(canCraft)
        {
        	drawItemDetail(graphics, GameData.player.equipSlots[equippedIndex], 199 - rowHeight);
        }
        else
        {
        	drawItemDetail(graphics, GameData.player.bagItems[selectedIndex], 199 - rowHeight);
        }

        return;
    case 2:
        if(!canCraft)
        {

        	switch(GameData.player.getField(2, GameData.player.bagItems[selectedIndex]))
        	{
        	case 0:
        	case 2:
        		drawChoiceMenu(graphics, "丢弃/取消/", 140);
        		break;
        	case 1:
        		drawChoiceMenu(graphics, "装备/丢弃/取消/", 140);
        		break;
        	case 3:
        		int count;
        		// Only consumables with id 0, 1 or 2 offer the use option.
        		if((count = GameData.player.getField(0, GameData.player.bagItems[selectedIndex])) == 0 || count == 1 || count == 2)
        		{
        			drawChoiceMenu(graphics, "使用/丢弃/取消/", 140);
        			break;
        		}

        		drawChoiceMenu(graphics, "丢弃/取消/", 140);
        		break;
        	}
        }
        else
        {
        	drawChoiceMenu(graphics, "卸下/丢弃/取消/", 140);
        }

        if(canCraft)
        {
        	GameData.player.unequip(equippedIndex);
        }
        else
        {

        	if(GameData.player.getField(2, GameData.player.bagItems[selectedIndex]) == 1)
        	{
        		GameData.player.equip(GameData.player.bagItems[selectedIndex]);
        	}
        }
        
		if(!canCraft && GameData.player.getField(2, GameData.player.bagItems[selectedIndex]) != 1)
		{
			break;
		}
		
		int statWidth;
		// One row per stat, 16 pixels apart, aligned with the stat rows above because y ends at
		// 13. Positive values get frame 17, negative values get frame 18 and are drawn as their
		// magnitude, and zero draws nothing.
		for(int stat = 0; stat < GameData.player.statValues.length; ++stat)
		{
			if(GameData.player.statValues[stat] > 0)
			{
				if(stat == 0)
				{
					// Gold and gems rows are wider by their number plus a space, so the delta must
					// start after them.
					statWidth = new StringBuffer().append("").append(GameData.player.gold).append(GameData.player.statLabels[stat]).toString().length() + 1;
				}
				else if(stat == 1)
				{
					statWidth = new StringBuffer().append("").append(GameData.player.gems).append(GameData.player.statLabels[stat]).toString().length() + 1;
				}
				else
				{
					statWidth = new StringBuffer().append("").append(GameData.player.statLabels[stat]).toString().length();
				}
				
				Assets.sprites.drawFrame(graphics, 102 + statWidth * 5 + 2, y + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2, 17);
				TextDrawer.drawText(graphics, Assets.sprites, 112 + statWidth * 5 + 2, y + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2, GameData.player.statValues[stat], 19, false, true);
			}
			else if(GameData.player.statValues[stat] < 0)
			{
				if(stat == 0)
				{
					statWidth = new StringBuffer().append("").append(GameData.player.gold).append(GameData.player.statLabels[stat]).toString().length() + 1;
				}
				else if(stat == 1)
				{
					statWidth = new StringBuffer().append("").append(GameData.player.gems).append(GameData.player.statLabels[stat]).toString().length() + 1;
				}
				else
				{
					statWidth = new StringBuffer().append("").append(GameData.player.statLabels[stat]).toString().length();
				}
				
				Assets.sprites.drawFrame(graphics, 102 + statWidth * 5 + 2, y + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2, 18);
				TextDrawer.drawText(graphics, Assets.sprites, 112 + statWidth * 5 + 2, y + (Assets.sprites.getFrameTop(0) - Assets.sprites.getFrameTop(19)) / 2, -GameData.player.statValues[stat], 19, false, true);
			}
			
			y += 16;
		}
      
        return;
    case 3:
    case 4:

    	graphics.setColor(0x82314);
    	graphics.fillRect(0, 140, 176, 51);
        graphics.setColor(0x2B5648);
        graphics.drawLine(0, 140, 176, 140);
        graphics.drawLine(0, 191, 176, 191);
        Assets.sprites.drawFrame(graphics, 76, 151, 0x8000000D);
        Assets.sprites.drawFrame(graphics, 100, 151, 0xD);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(new StringBuffer().append("").append(discardCount).toString(), 88, 151 + (10 - rowHeight) / 2, 17);
        graphics.drawString("选择丢弃数量", 88, 171, 17);
    // Cases 3 and 4 fall through here and return after drawing the picker.
    default:
        return;
    }
}
	
	/**
	 * Draws enough copies of text to span the 176-pixel width, always at least 2, and returns the
	 * new x for the next frame. Width is estimated from one wide glyph times the length. With
	 * 12-pixel glyphs, the 13-character hint is 156 wide, 176 / 176 + 1 gives 2 copies.
	 */
	private static int drawScrollingText(Graphics graphics, String text, int x, int y, int gap) 
	{
		Font font = graphics.getFont();
		int textWidth = text.length() * font.charWidth('你');
		// copies are always spaced 20 pixels apart
		int copies = Math.max(176 / (textWidth + 20) + 1, 2); 

		for(int copy = 0; copy < copies; ++copy)
		{
			graphics.drawString(text, x + copy * (textWidth + 20), y, 36);
		}

		// Once the first copy's right edge passes x 14, x jumps forward one period so the second
		// copy takes its place and the loop looks seamless.
		if(x + textWidth < 14)
		{
			x = x + textWidth + 20;
		}

		return x;
	}
	
	/**
	 * Shows two bag rows starting at row cursorZone, 7 slots each on a 22-pixel pitch. The bag
	 * must therefore hold at least (cursorZone + 2) * 7 entries.
	 */
	private static void drawItemGrid(Graphics graphics, int selected, int top) 
	{
		int startY = top;
		int rowY = startY;
		
		for(int row = cursorZone; row < cursorZone + 2; ++row)
		{
			int slotX = 14;
			
			for(int col = 0; col < 7; ++col)
			{

				// Field 1 is the stack count, and zero means the slot is drawn as empty.
				if(GameData.player.getField(1, GameData.player.bagItems[row * 7 + col]) != 0)
				{

					int value = GameData.player.getField(3, GameData.player.bagItems[row * 7 + col]);
					int count = GameData.player.getField(1, GameData.player.bagItems[row * 7 + col]);

					switch(GameData.player.getField(2, GameData.player.bagItems[row * 7 + col]))
					{
					case 0:
						drawItemSlot(graphics, 0, value, slotX, rowY);
						drawNumber(graphics, count, slotX + 22, rowY + 21 - 8, 0);
						break;
					// Type 1 has no count overlay. The other types show the stack count in the
					// slot's lower right.
					case 1:
						drawItemSlot(graphics, 1, value, slotX, rowY);
						break;
					case 2:
						drawItemSlot(graphics, 2, value, slotX, rowY);
						drawNumber(graphics, count, slotX + 22, rowY + 21 - 8, 0);
						break;
					case 3:
						drawItemSlot(graphics, 3, value, slotX, rowY);
						drawNumber(graphics, count, slotX + 22, rowY + 21 - 8, 0);
						break;
					}
				}
				else
				{
					Assets.slotFrame.drawFrame(graphics, slotX, rowY, 0);
					graphics.setColor(0x120A);
					graphics.fillRect(slotX + 1, rowY + 1, 20, 18);
				}

				slotX += 22;
			}

			rowY += 22;
		}
		
		if(selected != -1)
		{
			// selected is a bag index. Its row is made relative to the first visible row, so it
			// must lie inside the two shown rows.
			int selRow = selected / 7;
			drawSelectionFrame(graphics, 14 + selected % 7 * 22, startY + (selRow - cursorZone) * 22, 21, 19);

			// Scroll arrows blink by shifting 3 pixels every 4 ticks. Zone 0 shows only the lower
			// arrow, zone 2 shows both, and zone 4 shows only the upper one.
			if(cursorZone == 0)
			{

				if(Clock.tick % 8 < 4)
				{
					Assets.sprites.drawFrame(graphics, 4, rowY - 7, 12);
				}
				else
				{
					Assets.sprites.drawFrame(graphics, 4, rowY - 10, 12);
				}

				return;
			}
			
			if(cursorZone == 2)
			{
				if(Clock.tick % 8 < 4)
				{
					Assets.sprites.drawFrame(graphics, 4, rowY - 7, 12);
				}
				else
				{
					Assets.sprites.drawFrame(graphics, 4, rowY - 10, 12);
				}

				if(Clock.tick % 8 < 4)
				{
					Assets.sprites.drawFrame(graphics, 4, top + 7, 0x4000000C);
				}
				else
				{
					Assets.sprites.drawFrame(graphics, 4, top + 10, 0x4000000C);
				}

				return;
			}
			
			if(cursorZone == 4)
			{
				if(Clock.tick % 8 < 4)
				{
					Assets.sprites.drawFrame(graphics, 4, top + 7, 0x4000000C);
				}
				else
				{
					Assets.sprites.drawFrame(graphics, 4, top + 10, 0x4000000C);
				}

				return;
			}
		}
	}
	
	/**
	 * Kinds 0 and 2 read the semicolon list, kind 1 loads the equip entry, and kind 3 uses the
	 * text table. Any other kind returns an empty string.
	 */
	public static String getLabel(int kind, int index) 
	{
		String label = "";
		
		switch(kind)
		{
		case 0:
		case 2:
			label = getSegment(index, infoC, ";");
			break;
		case 1:
			loadEquipEntry(index);
			label = itemName;
			break;
		case 3:
			label = textTable[0][index];
			break;
		}
		
		return label;
	}

	/**
	 * An exact match in nameTable wins. Otherwise the level falls into a band: up to 28, 29-60,
	 * 61-75, 76-90, or above 90. For example, 65 gives tier 2. Every first column must parse as an
	 * integer, or parseInt throws.
	 */
	private static String getLevelName(int itemLevel) 
	{
		int tier = 0;

		for(int index = 0; index < nameTable.length; ++index)
		{
			if(Integer.parseInt(nameTable[index][0]) == itemLevel)
			{
				return nameTable[index][1];
			}
		}

		if(itemLevel <= 28)
		{
			tier = 0;
		}
		else if(itemLevel <= 60)
		{
			tier = 1;
		}
		else if(itemLevel <= 75)
		{
			tier = 2;
		}
		else if(itemLevel <= 90)
		{
			tier = 3;
		}
		else
		{
			tier = 4;
		}

		return craftHints[tier];
	}
	
	/**
	 * Draws the one-line description for item. A value of 0 means an empty slot and draws nothing.
	 */
	private static void drawItemDetail(Graphics graphics, long item, int y) 
	{
		if(item == 0L)
		{
			return;
		}
		
		int textY = y;
		int kind = GameData.player.getField(2, item);
		int id = GameData.player.getField(0, item);
		int socketCount;
		switch(kind)
		{
		case 0:	
		{
			String text = getSegment(id, infoC, ";");
			GameData.player.drawText(graphics, new StringBuffer().append(text).append("，").append(getLevelName(id)).toString(), 136, textY, 0xFFC772);
			cachedName = text;
			bitmask = item;
			break;
		}
		case 1:
			// bitmask holds the last item described. The text for equipment and gems is rebuilt
			// only when a different item value arrives, so forgeMode and level are read only at
			// that moment.
			if(bitmask != item)
			{
				loadEquipEntry(id);
				StringBuffer buffer = new StringBuffer();
				cachedName = itemName;
				buffer.append(itemName);
				buffer.append("，");
				int elements = 0;
				if(hasMatchingSet(0, item))
				{
					buffer.append("火");
					++elements;
				}

				if(hasMatchingSet(1, item))
				{
					buffer.append("冰");
					++elements;
				}

				if(hasMatchingSet(2, item))
				{
					buffer.append("雷");
					++elements;
				}

				// With no matching set, no element text is added at all.
				switch(elements)
				{
				case 1:
					buffer.append("属性，");
					break;
				case 2:
					buffer.append("双属性，");
					break;
				case 3:
					buffer.append("三属性，");
					break;
				}
				
				if(getMinValue(id) != 0)
				{
					// forgeMode switches the first and third lines between attack/crit and
					// life/resist.
					if(forgeMode == 0)
					{
						buffer.append("攻+");
						buffer.append(GameData.player.getStat(0, item));
					}
					else
					{
						buffer.append("生命+");
						buffer.append(GameData.player.getStat(3, item));
					}
					buffer.append("，");
				}
				
				if(getMaxValue(id) != 0)
				{
					buffer.append("防+");
					buffer.append(GameData.player.getStat(1, item));
					buffer.append("，");
				}
				
				if(getPriceValue(id) != 0)
				{
					if(forgeMode == 0)
					{
						buffer.append("会心+");
						buffer.append(GameData.player.getStat(4, item));
					}
					else
					{
						buffer.append("抗+");
						buffer.append(GameData.player.getStat(2, item));
					}
					
					buffer.append("，");
				}
				
				buffer.append("等级");
				buffer.append(level);
				socketCount = GameData.player.getField(5, item);
				buffer.append("，插槽数量");
				buffer.append(socketCount);
				buffer.append("。");
				cachedDetail = buffer.toString();
				bitmask = item;
			}

			GameData.player.drawText(graphics, cachedDetail, 136, textY, 0xFFC772);
			break;
		case 2:
		{
			String text;
			cachedName = text = getSegment(id, infoC, ";");
			if(bitmask != item)
			{
				StringBuffer buffer;
				(buffer = new StringBuffer(text)).append("，");
				int qualityBits;
				int qualityIdx;
				// The quality index is field 3 shifted right by 5, so each 32 values share one
				// name. For example, 70 gives index 2, and qualityNames must cover the highest
				// value.
				buffer.append(qualityNames[qualityIdx = (qualityBits = GameData.player.getField(3, item)) >> 5]);
				buffer.append("品质，");
				switch(getColorComponent(0, id))
				{
					case 0:
						buffer.append("火属性");
						break;
					case 1:
						buffer.append("冰属性");
						break;
					case 2:
						buffer.append("雷属性");
						break;
					case 3:
						int bonus = getColorComponent(2, id);
		            	
						// Only colour component 0 equal to 3 adds a stat bonus. Any other
						// unmatched value leaves just the separator.
						switch(getColorComponent(1, id))
						{
						case 1:
							buffer.append("攻击+");
							break;
						case 2:
							buffer.append("防御+");
							break;
						case 3:
							buffer.append("会心一击+");
							break;
						}
		            	
						buffer.append(bonus);
		            	
						break;
				}

				buffer.append("，");
				buffer.append(getLevelName(id));
				cachedDetail = buffer.toString();
				bitmask = item;
			}

			GameData.player.drawText(graphics, cachedDetail, 136, textY, 0xFFC772);
			break;
		}
		case 3:
		{
			String description;
			cachedName = textTable[0][id];
			description = textTable[1][id];
			// Kind 3 text is read straight from the table each frame, but still marks the item as
			// cached.
			bitmask = item;
			GameData.player.drawText(graphics, new StringBuffer().append(cachedName).append("，").append(description).toString(), 136, textY, 0xFFC772);
			break;
		}
		}
	}
}
