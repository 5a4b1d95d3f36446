/*
 * Keeps monster data in two roles. One is a table of templates that initCharacters reads once from
 * a byte buffer into ActorRegistry.characters. The other is live instances that copyBaseFrom seeds
 * from their template, which then track their own HP, MP, stats, experience and items. Templates
 * are found by kind and index, or by a packed id with the kind in the high byte and the index in
 * the low byte, and indexBefore turns a kind into a table offset from per-kind counts. fuse makes
 * a child from two parents, and learned entries move into the four equipped slots through
 * findLearnable and equipOne.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;

public class Character
{
    public final int indexZero = 0;
    public final int indexOne = 1;
    public final int indexTwo = 2;
    public final int indexThree = 3;
    public String description;
    public String name;
    public int kind;
    public int index;
    public int baseLevel;
    public int baseHp;
    public int baseAttack;
    public int baseDefense;
    public int baseSpeed;
    public int baseMagic;
    public int baseLuck;
    public int baseMind;
    public int seed;
    public int level;
    public int rank;
    public int levelBonus;
    public int hpBonus;
    public int mpBonus;
    public int attackBonus;
    public int defenseBonus;
    public boolean isActive;
    public int[] learnBits;
    public int currentHp;
    public int currentMp;
    public int maxHp;
    public int maxMp;
    public int strength;
    public int stamina;
    public int agility;
    public int intelligence;
    public int vitality;
    public int spirit;
    public int attack;
    public int guard;
    public int speed;
    public int fame;
    public int expGained;
    public int expTarget;
    public int grade;
    /**
     * Fusion depth, set by fuse one above the higher parent's and capped at 99; canEvolve adds it
     * to the grade cap.
     */
    protected int generation;
    protected int subA;
    protected int subB;
    public int serial;
    /**
     * Two-bit flags, four per byte, read by getFlag; fuse can raise each one by 1.
     */
    protected byte[] packedFlags;
    /**
     * Snapshot of packedFlags taken after fuse's flag rolls, read by getSavedFlag.
     */
    public byte[] savedFlags;
    /**
     * Five item ids checked by hasRecent; fuse sets all of them to -1.
     */
    public int[] recentIds;
    protected int parent1Id;
    protected String parent1Name;
    protected int parent2Id;
    protected String parent2Name;
    /**
     * Four slots; setEquipped stores ItemData.get(0) in place of null, and countEquipped and
     * equipOne treat entries whose getIndex is 0 as empty.
     */
    public ItemData[] equipped;
    /**
     * Four skill entries; setLearned refuses a non-empty entry whose root is already held in any
     * slot.
     */
    public ItemData[] learned;
    protected String notes;
    protected String extraNotes;
    public int lastSeenLevel;
    /** The unit's job timer, as Util.updateUnitTimers sets it. */
    public int tempCounter;
    /**
     * Number of template entries, taken from the buffer's leading short in initCharacters.
     */
    public static int characterCount;
    
    /**
     * Bits needed to hold FLAG_COUNT two-bit flags.
     */
    public static final int doubleSlotCount = (ItemData.FLAG_COUNT * 2);
    /**
     * Bytes for those bits, rounded up: with FLAG_COUNT 10 there are 20 bits, and (20 - 1) / 8 + 1
     * = 3 bytes.
     */
    public static final int packedSize = ((doubleSlotCount - 1)/8 + 1);
    /**
     * Templates loaded per kind, counted by the private constructor and summed by indexBefore, so
     * kinds run 0 to 10.
     */
    public static int[] kindCounts = new int[11];
    public static int createdCount = 0;
    
    
    /**
     * Builds an instance from the template at kind templateType and index templateIndex, then
     * overrides it with the given values. maxHp and maxMp start equal to the given current values,
     * and a non-null equippedIds must hold at least four ids. A null name falls back to the
     * template's name, the caller's recentIds array is kept as passed, and level replaces the
     * template's level.
     */
    public Character(int serial, String name, int templateType, int templateIndex, int grade, int currentHp, int currentMp, int attack, int guard, int speed, int fame, byte[] equippedIds, byte[] learnedIds, int[] recentIds, int level) {
    	this.recentIds = new int[5];
    	this.equipped = new ItemData[4];
      	this.packedFlags = new byte[packedSize];
    	this.savedFlags = new byte[packedSize];
    	this.parent1Id = -1;
    	this.parent2Id = -1;
    	this.learned = new ItemData[4];
    	this.generation = 0;
    	this.subA = 0;
    	this.subB = 0;
    	this.learnBits = new int[15];
    	this.serial = serial;
    	this.kind = templateType;
    	this.index = templateIndex;
    	// Must follow the kind and index assignments, because copyBaseFrom looks the template up
    	// from them; it also overwrites name, level and the flags, so those are set after it.
    	copyBaseFrom();
    	this.name = name;
    	this.grade = grade;
    	this.currentHp = currentHp;
    	this.currentMp = currentMp;
    	this.maxHp = currentHp;
    	this.maxMp = currentMp;
    	this.attack = attack;
    	this.guard = guard;
    	this.speed = speed;
    	this.fame = fame;
    	this.expGained = 0;

    	// Slot i takes ItemData.get of the i-th id, and setEquipped turns a null result into item
    	// 0.
    	if (equippedIds != null)
    		for (int i = 0; i < equipped.length; i++) {
    			setEquipped(i, ItemData.get(equippedIds[i]));
    		}
    			
    	if (learnedIds != null)
    		ByteUtils.copyArray(packedFlags, 0, learnedIds, 0, learnedIds.length);
    	
    	this.parent1Id = 0;
    	this.parent1Name = null;
    	this.notes = null;
    	this.parent2Id = 0;
    	this.parent2Name = null;
    	this.extraNotes = null;
    	this.generation = 0;
    	this.subA = 0;
    	this.subB = 0;

    	if (this.name == null) {
    		this.name = (getTemplate()).name;
    	}
    	// Shares the caller's array in place of the five-slot one made above.
    	this.recentIds = recentIds;
    	this.level = level;
    	// Runs last, since expTarget needs the final grade and baseHp.
    	refreshGrowth();
    }
      

    /**
     * Copies another instance by taking fresh base values from the shared template and then copy's
     * name, grade, HP, MP, attack, guard, speed, fame, experience, items, flags, lineage and rank.
     * maxHp and maxMp are set from copy's current values, not its maxima, and null names and notes
     * become empty strings.
     */
    public Character(Character copy) {
    	this.recentIds = new int[5];
    	this.equipped = new ItemData[4];
    	this.packedFlags = new byte[packedSize];
    	this.savedFlags = new byte[packedSize];
    	this.parent1Id = -1;
    	this.parent2Id = -1;
    	this.learned = new ItemData[4];
    	this.generation = 0;
    	this.subA = 0;
    	this.subB = 0;
    	this.learnBits = new int[15];
    	this.serial = copy.serial;
    	this.kind = copy.kind;
    	this.index = copy.index;
    	copyBaseFrom();
    	// the template's level, before equipment, from which EquipMenu.recalcStats sets level
    	// (a save's readers set it the same way; a new monster has no other)
    	this.lastSeenLevel = this.level;
    	this.name = (copy.name != null) ? new String(copy.name) : null;
    	this.grade = copy.grade;
    	this.currentHp = copy.currentHp;
    	this.currentMp = copy.currentMp;
    	this.maxHp = copy.currentHp;
    	this.maxMp = copy.currentMp;
    	this.attack = copy.attack;
    	this.guard = copy.guard;
    	this.speed = copy.speed;
    	this.fame = copy.fame;
    	this.expGained = copy.expGained;

    	// Goes through setEquipped, so null entries become item 0.
    	for (int i = 0; i < copy.equipped.length; i++) {
    		setEquipped(i, copy.equipped[i]);
    	}

    	// learned already holds the template's entries from copyBaseFrom, and setLearned leaves a
    	// slot unchanged when any slot holds an entry of the same root.
    	for (int i = 0; i < copy.learned.length; i++) {
    		setLearned(i, copy.learned[i]);
    	}

    	// Replaces the template flags that copyBaseFrom copied with copy's flags.
    	ByteUtils.copyArray(packedFlags, 0, copy.packedFlags, 0, copy.packedFlags.length);
    	this.parent1Id = copy.parent1Id;
    	
		if (copy.parent1Name != null)
			this.parent1Name = copy.parent1Name;
		else
			this.parent1Name = "";
		
		if (copy.notes != null)
			this.notes = copy.notes; 
		else
			this.notes = "";

    	this.parent2Id = copy.parent2Id;
    	
		if (copy.parent2Name != null)
			this.parent2Name = copy.parent2Name;
		else 
			this.parent2Name = "";
		
		if (copy.extraNotes != null)
			this.extraNotes = copy.extraNotes;
		else
			this.extraNotes = "";
		
		this.generation = copy.generation;
    	this.subA = copy.subA;
    	this.subB = copy.subB;
    	// Overrides the template rank that copyBaseFrom set.
    	this.rank = copy.rank;
    	refreshGrowth();
    }


    // Reads one template entry from the buffer set up by initCharacters.
    private Character() {
    	this.recentIds = new int[5];
    	this.equipped = new ItemData[4];
    	this.packedFlags = new byte[packedSize];
      	this.savedFlags = new byte[packedSize];
    	this.parent1Id = -1;
    	this.parent2Id = -1;
    	this.learned = new ItemData[4];
    	this.generation = 0;
    	this.subA = 0;
    	this.subB = 0;
    	this.learnBits = new int[15];
    	
		// The read order must match the buffer layout: kind, index, name, eight base bytes, two
		// learned ids, seed, the packedSize flag bytes, seven level and bonus bytes, two learnBits
		// bytes, and then the description.
		this.kind = ByteStream.readByte();
    	this.index = ByteStream.readByte();
		this.name = ByteStream.readPrefixedString();
		this.baseLevel = ByteStream.readByte();
		this.baseHp = ByteStream.readByte();
		this.baseAttack = ByteStream.readByte();
		this.baseDefense = ByteStream.readByte();
		this.baseSpeed = ByteStream.readByte();
		this.baseMagic = ByteStream.readByte();
		this.baseLuck = ByteStream.readByte();
		this.baseMind = ByteStream.readByte();

		setLearnedById(0, ByteStream.readByte());
		setLearnedById(1, ByteStream.readByte());

		// Slots 2 and up start as ItemData.get(0).
		for (int i = 2; i < learned.length; i++) {
			setLearnedById(i, 0);
		}

		this.seed = ByteStream.readByte();

		for (int i = 0; i < packedSize; i++) {
			packedFlags[i] = ByteStream.readByte();
		}

		this.level = ByteStream.readByte();
		this.rank = ByteStream.readByte();
		this.levelBonus = ByteStream.readByte();
		this.hpBonus = ByteStream.readByte();
		this.mpBonus = ByteStream.readByte();
		this.attackBonus = ByteStream.readByte();
		this.defenseBonus = ByteStream.readByte();

		int j = 0;

		// 15 single-bit entries, packed eight to a byte
		for (byte bitbyte = 0; j < 15; j++) {
			// Bytes are read at j 0 and 8, so entries 0-7 come from bits 0-7 of the first byte and
			// entries 8-14 from bits 0-6 of the second.
			if (j % 8 == 0) {
				bitbyte = ByteStream.readByte();
			}
			learnBits[j] = (bitbyte >> (j % 8) & 1);
		}

		this.description = ByteStream.readPrefixedString();
		// Lookups through indexBefore land on the right entry only if the buffer stores entries
		// grouped by kind, with kinds in ascending order.
		kindCounts[kind]++;
		createdCount++;
    }
    
    /**
     * Must run before any lookup, or any constructor that reads a template. It reads a short
     * count, builds that many entries in buffer order, and releases the stream.
     */
    protected final static void initCharacters(byte[] data)
    {
      ByteStream.setBuffer(data);
      characterCount = ByteStream.readShort();
      ActorRegistry.characters = new Character[(characterCount)];

      for(int i = 0; i < ActorRegistry.characters.length; i++){
        ActorRegistry.characters[i] = new Character();
      }
      ByteStream.release();
    }
    
    /**
     * The position is the count of templates of all lower kinds plus index.
     */
    public static Character getByKindAndIndex(int kind, int index){
        return ActorRegistry.characters[(indexBefore(kind)+index)];
      }

    public static String nameAt(int kind, int index)
    {
        return ActorRegistry.characters[indexBefore(kind) + index].name;
    }
    
    /**
     * highByte and lowByte split an id made by packBytes or key: packBytes(3, 5) gives 773,
     * highByte(773) is 3 and lowByte(773) is 5.
     */
    protected final static int highByte(int i)
    {
        return i >> 8 & 255;
    }

    protected final static int packBytes(int hi, int lo)
    {
        return ((hi & 255) << 8) + (lo & 255);
    }

    protected final static int lowByte(int i)
    {
        return i & 255;
    }
 
    private void setLearnedById(int slot, int itemId) {
    	setLearned(slot, ItemData.get(itemId));
    }
    
    /**
     * Decodes a packed id, so id 773 is kind 3, index 5.
     */
    public static Character byId(int cid)
    {
        return ActorRegistry.characters[indexBefore(highByte(cid)) + (cid & 255)];
    }

    public static String nameById(int cid)
    {
        return byId(cid).name;
    }

    /**
     * Returns the template's baseLevel, not any instance's level.
     */
    public static int levelById(int cid)
    {
        return byId(cid).baseLevel;
    }

    public static String descriptionById(int cid)
    {
        return byId(cid).description;
    }

    /**
     * Loads the template's base values into this instance, so kind and index must be set first.
     * learned and packedFlags are filled through ByteUtils.copyArray into this instance's own
     * arrays, while learnBits is the template's own array, so writing to it changes the template
     * too.
     */
    private final void copyBaseFrom () {
    	Character template = getTemplate();
    	name = template.name;
    	baseLevel = template.baseLevel;
    	baseHp = template.baseHp;
    	baseAttack = template.baseAttack;
    	baseDefense = template.baseDefense;
    	baseSpeed = template.baseSpeed;
    	baseMagic = template.baseMagic;
    	baseLuck = template.baseLuck;
    	baseMind = template.baseMind;

    	ByteUtils.copyArray(learned, 0, template.learned, 0, template.learned.length);
    	ByteUtils.copyArray(packedFlags, 0, template.packedFlags, 0, template.packedFlags.length);

    	level = template.level;
    	rank = template.rank;
    	isActive = template.isActive;
    	levelBonus = template.levelBonus;
    	hpBonus = template.hpBonus;
    	mpBonus = template.mpBonus;
    	attackBonus = template.attackBonus;
    	defenseBonus = template.defenseBonus;

    	description = template.description;
    	learnBits = template.learnBits;
    	seed = template.seed;
    }

  
    
    /**
     * Packs kind and index into the id form that byId decodes; fuse stores it as a parent id.
     */
    protected final int key() {
        return (kind << 8) + index;
    }

    // Index of the first template of the given kind in the flat template table.
    private static int indexBefore(int kindIndex) {
    	// Example: with kindCounts starting 4, 6, 2, kind 2 starts at 4 + 6 = 10.
    	int acc = 0;

    	for (int i = 0; i < kindIndex; ++i) {
    		acc += kindCounts[i];
    	}
    	return acc;
    }
    
    /**
     * A non-empty entry (non-null with index above 0) is ignored when any slot, the target
     * included, already holds one with the same root. A null or index-0 entry is always stored,
     * which clears the slot.
     */
    public final void setLearned(int index, ItemData ItemData) {    	
    	if (ItemData != null && ItemData.getIndex() > 0) {
    		boolean dup = false;
    		
    		if (ItemData != null) {
    			for (int i = 0; i < this.learned.length; ++i) {
    				if (this.learned[i] != null && this.learned[i].getRoot().equals(ItemData.getRoot())) {
    					dup = true;
    					break;
    				}
    			}
    		}

    		if (dup) {
    			return;
    		}
    	}

    	this.learned[index] = ItemData;
    }
    
    
  /**
   * Turns this instance, whose kind and index name the child's template, into the fusion child of
   * left and right. Grade is reset before refreshGrowth, flags are rolled before they are copied
   * into savedFlags, and learned slots are filled before the learn-and-equip loop.
   * EquipMenu.recalcStats runs last on the finished values.
   */
  public final void fuse(MonsterEntry left, MonsterEntry right)
  {
    Character lpc = left.character;
    Character rpc = right.character;

    this.notes = PartyData.nameKey;
    this.extraNotes = PartyData.nameKey;

    // Each stat passes the sum of both parents' values, together with 25, to Util.percentOf.
    this.strength = Util.percentOf(lpc.strength + rpc.strength, 25);
    this.stamina = Util.percentOf(lpc.stamina + rpc.stamina, 25);
    this.agility = Util.percentOf(lpc.agility + rpc.agility, 25);
    this.intelligence = Util.percentOf(lpc.intelligence + rpc.intelligence, 25);
    this.vitality = Util.percentOf(lpc.vitality + rpc.vitality, 25);
    this.spirit = Util.percentOf(lpc.spirit + rpc.spirit, 25);

    // The child restarts at grade 1 with no experience, and refreshGrowth then sets its first
    // target.
    this.serial = 0;
    this.grade = 1;
    this.expGained = 0;
    this.subA = 0;
    this.subB = 0;
    this.refreshGrowth();
    this.parent1Id = lpc.key();
    this.parent1Name = left.text;
    this.parent2Id = rpc.key();
    this.parent2Name = right.text;

    // Flags already at 3, the largest two-bit value, are left alone. For the others, the chance
    // grows with the parents' combined value: sums 0, 1, 2, 3 and 6 give 0, 10, 20, 40 and 100.
    for (int i = 0; i < ItemData.FLAG_COUNT; i++) {
      if (this.getFlag(i) < 3)
      {
        int rateSum = lpc.getFlag(i) + rpc.getFlag(i);
        int rate = 0;

        if (rateSum == 0) {
          rate = 0;
        } else if (rateSum == 1) {
          rate = 10;
        } else {
          rate = 20 * (rateSum - 1);
        }

        // A success adds 1 to this flag's two bits; for example, flag 6 lives in bits 4-5 of byte
        // 1, so 16 is added.
        if (Util.rollPercent(rate)) {
            this.packedFlags[i / 4] += (1 << (i % 4 * 2));
        }
      }
    }

    for (int i = 0; i < packedSize; i++) {
        this.savedFlags[i] = this.packedFlags[i];
    }

    this.lastSeenLevel = this.level;
    // Slots 0 and 1 take the template's skills, and slots from 2 on take the skills chosen in
    // CombineController.
    this.setLearned(0, this.getTemplate().learned[0]);
    this.setLearned(1, this.getTemplate().learned[1]);

    for (int i = 0; i < CombineController.getSelectedSkillCount(); ++i) {
    	this.setLearnedById(2 + i, CombineController.getSelectedSkill(i));
    }

    ItemData ItemData;

    // Repeats until findLearnable finds no learned entry that meets the child's grade and stat
    // needs and is not yet equipped. Each pass equips one entry and may advance its learned entry
    // to a child item.
    while ((ItemData = this.findLearnable()) != null) {
    	this.equipOne(ItemData);
    }

    // Example: parents of generation 4 and 7 give 8.
    this.generation = (lpc.generation > rpc.generation) ? lpc.generation : rpc.generation;
    this.generation += 1;

    if (this.generation > 99) {
    	this.generation = 99;
    }

    for (int i = 0; i < 5; ++i) {
    	this.recentIds[i] = -1;
    }

    EquipMenu.recalcStats(this);
  }
  
  
  /**
   * A negative price takes all remaining MP, and succeeds only when some MP is left. Otherwise the
   * cost is cut by MapData.getLayerValueG for the element, this kind and the item, with a floor of
   * 0, and MP is taken only if enough remains. Example: price 10, cut 3 and 5 MP leave 7 needed,
   * so the call returns false with MP unchanged.
   */
  public final boolean spendMp(ItemData ItemData, int element)
  {
    short cost = ItemData.price;

    if (cost < 0) {
      if (this.currentMp > 0) {
        this.currentMp = 0;

        return true;
      }

      return false;
    }

    int netCost = cost - MapData.getLayerValueG(element, this.kind, ItemData.getIndex());

    if (netCost < 0) {
      netCost = 0;
    }

    if (this.currentMp >= netCost) {
      this.currentMp -= netCost;

      return true;
    }

    return false;
  } 

  /**
   * Same test as spendMp without changing MP, so the two must stay in step.
   */
  public final boolean canSpendMp(ItemData skill, int element)
  {
    short cost = skill.price;

    if (cost < 0) {
      return this.currentMp > 0;
    }

    int netCost = cost - MapData.getLayerValueG(element, this.kind, skill.getIndex());

    if (netCost < 0) {
      netCost = 0;
    }

    return this.currentMp >= netCost;
  }
  
  /**
   * Picks the first slot that is null, holds an index-0 item, or holds an item of the same root,
   * so a same-root item replaces the one there; with no such slot nothing changes. Afterwards, for
   * the first learned entry of that root with a match, the entry becomes the first item among ids
   * 1 to count() - 1 that isChildOf the equipped item.
   */
  public final void equipOne(ItemData ItemData)
  {
    int emptySlot = -1;

    for (int i = 0; i < this.equipped.length; i++) {
  	  if (this.equipped[i] == null || ((this.equipped[i].getIndex() == 0) || (this.equipped[i].getRoot().equals(ItemData.getRoot())))) {
        emptySlot = i; break;
      }
    }

    if (emptySlot < 0) {
      return;
    }
    this.setEquipped(emptySlot, ItemData);

    // Advance the learned entry of the same series to its next stage
    for (int i = 0; i < this.learned.length; i++) 
      if (this.learned[i].getRoot().equals(ItemData.getRoot()))
      {
        for (int j = 1; j <= ItemData.count() - 1; j++) { 
          ItemData equippable = ItemData.get(j);

          if (equippable.isChildOf(ItemData)) {
    	    this.learned[i] = equippable;
    	    return;
          }
        }
      }
  }
  
  /**
   * Matches by getRoot, not identity, so any item with the same root is found.
   */
  protected final ItemData findEquipped(ItemData ItemData)
  {
    for (int i = 0; i < this.equipped.length; i++) {
  	  if (this.equipped[i].getRoot().equals(ItemData.getRoot())) {
        return this.equipped[i];
      }
    }
    return null;
  }

  
public final void setEquipped(int index, ItemData ItemData)
{
  if (ItemData == null) {
    ItemData = ItemData.get(0);
  }
  this.equipped[index] = ItemData;
}

/**
 * With a free slot, any item may be equipped; with all four slots filled, only an item whose root
 * is already equipped, since it takes that slot.
 */
public final boolean canEquip(ItemData ItemData)
{
  if (this.countEquipped() == this.equipped.length) {
    for (int i = 0; i < this.equipped.length; i++) {
      if ((this.equipped[i] != null) && (this.equipped[i].getRoot().equals(ItemData.getRoot()))) {
        return true;
      }
    }
    return false;
  }
  return true;
}
  
/**
 * Counts slots holding an item whose index is not 0.
 */
protected final int countEquipped()
{
  int count = 0;

  for (int i = 0; i < this.equipped.length; i++) {
    if ((this.equipped[i] != null) && (this.equipped[i].getIndex() != 0)) {
      count++;
    }
  }
  return count;
}
  
  /**
   * Fame bands: below 100 gives 0, 100-299 gives 1, 300-599 gives 2, and 600 and up gives 3; for
   * example, fame 300 gives 2.
   */
  protected final int rankTier()
  {
    return (this.fame < 100) ? 0 : (this.fame < 300) ? 1 : (this.fame < 600) ? 2 : 3;
  }
  
  // Flags are stored two bits each, four to a byte.
  public final int getFlag (int index) {
    int slot = index / 4;

    // Negative indexes, and those past the array, read as 0.
    if ((index < 0) || (slot >= this.packedFlags.length)) return 0;
    
    // Example: index 6 reads byte 1, shifts right by 4 and keeps two bits; the mask after the
    // shift also drops the sign bits the byte brings.
    return this.packedFlags[slot] >> index % 4 * 2 & 0x3;
  }

  public final int getSavedFlag(int index) {
    int slot = index / 4;

    if ((index < 0) || (slot >= this.savedFlags.length)) return 0;
    
    return this.savedFlags[slot] >> index % 4 * 2 & 0x3;
  }
  
  /**
   * Returns the first learned entry that is non-empty, whose rarity is at most grade, whose
   * thresholds attrA-attrF are met by strength through spirit in that order, and that equals no
   * equipped entry; returns null if none qualifies.
   */
  public final ItemData findLearnable()
  {
    for (int i = 0; i < this.learned.length; ++i)
    {
    	if (this.learned[i] == null || this.learned[i].getIndex() == 0 || !(this.grade >= this.learned[i].rarity && this.strength >= this.learned[i].attrA && this.stamina >= this.learned[i].attrB && this.agility >= this.learned[i].attrC && this.intelligence >= this.learned[i].attrD && this.vitality >= this.learned[i].attrE && this.spirit >= this.learned[i].attrF)) {
    	 continue;
    	}
    	
    	boolean alreadyEquipped = false;
    	for (int j = 0; j < this.equipped.length; j++) {
    		if (this.equipped[j] != null && this.equipped[j].equals(this.learned[i])) {
    			alreadyEquipped = true;
    			break;
    		}
    	}

    	if (alreadyEquipped)
    	continue;
    	
    	return this.learned[i];
    }
     return null;
  }
   
   /**
    * Checks the first five entries, so recentIds must hold at least five.
    */
   public final boolean hasRecent(int itemId) {
       for (int i = 0; i < 5; i++)
         if (this.recentIds[i] == itemId) {
           return true;
         }
       return false;
     }
  
   /**
    * Indexes 0-5 map to strength, stamina, agility, intelligence, vitality and spirit; any other
    * index gives 0.
    */
   public final int getStat(int statindex) {
       int result = 0;

       switch (statindex) {
       case 0:
         result = this.strength;
         break;
       case 1:
         result = this.stamina;
         break;
       case 2:
         result = this.agility;
         break;
       case 3:
         result = this.intelligence;
         break;
       case 4:
         result = this.vitality;
         break;
       case 5:
         result = this.spirit;
       }

       return result;
     }
   
   /**
    * Indexes 0-5 map to maxHp, maxMp, attack, guard, speed and fame; any other index gives 0.
    */
   public final int getMaxStat(int statindex) {
       int result = 0;

       switch (statindex) {
       case 0:
         result = this.maxHp;
         break;
       case 1:
         result = this.maxMp;
         break;
       case 2:
         result = this.attack;
         break;
       case 3:
         result = this.guard;
         break;
       case 4:
         result = this.speed;
         break;
       case 5:
         result = this.fame;
       }

       return result;
     }
   
   public final boolean isAlive() {
       return (this.currentHp > 0);
     }
   
   public final boolean isDead() {
       return (this.currentHp <= 0);
     }

     /**
      * HP stops at 0, so isDead holds from the hit that reaches 0.
      */
     public final void damage(int amount) {
       this.currentHp = Math.max(this.currentHp - amount, 0);
     }

     /**
      * The grade cap is generation plus the template's levelBonus plus MapData.getLayerValueD for
      * this kind, at most 99. Example: generation 3, bonus 10 and layer value 5 give 18, and grade
      * 18 returns true.
      */
     protected final boolean canEvolve() {
       int maxGrade = 0; int classBonus = 0;

       classBonus = getTemplate().levelBonus; int pack = this.generation + classBonus + MapData.getLayerValueD(this.kind);

       maxGrade = (pack <= 99) ? pack : 99;

       return (this.grade >= maxGrade);
     }
     
     /**
      * False at the grade cap whatever the experience; otherwise true once expGained reaches
      * expTarget.
      */
     protected final boolean isReady() {
         if (canEvolve()) {
           return false;
         }

         return (this.expTarget <= this.expGained);
       }

       /**
        * HP stops at maxHp.
        */
       public final void heal(int amt) {
         this.currentHp = Math.min(this.currentHp + amt, this.maxHp);
       }
     
       /**
        * The row is baseHp and the column is grade; grade 99 has no next target, so expTarget is
        * 0.
        */
       public final void refreshGrowth() {
    	    if (this.grade != 99) {
    	      this.expTarget = ActorRegistry.expTable[this.baseHp][this.grade];
    	      return;
    	    }
    	    this.expTarget = 0;
    	  }

    	  /**
    	   * Gives 0 rather than a negative once expGained passes expTarget.
    	   */
    	  public final int expToNext() {
    	    int remaining = this.expTarget - this.expGained;
    	    return (remaining < 0) ? 0 : remaining;
    	  }

    	  /**
    	   * Experience is capped at 9,999,999.
    	   */
    	  protected final void addExp(int amount) {
    	    this.expGained += amount;

    	    if (this.expGained > 9999999)
    	      this.expGained = 9999999;
    	  }
     
     
     /**
      * Reads the registry, so initCharacters must have run.
      */
     protected final Character getTemplate() {
         return ActorRegistry.characters[indexBefore(this.kind) + this.index];
       }
   
   
}
