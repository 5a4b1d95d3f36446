/*
 * Battle behavior whose mode enables one of three special turns (2, 3 and 5) and otherwise hands
 * each hook to the base behavior. prepareTurn runs first: it picks targets and sends an opening
 * request. In mode 3 it also stores a random sub action in subMode, which chooseAction later reads
 * to pick its attack chance and message. Mode 5 makes the owner lose HP according to its status,
 * and mode 2 applies one of four random effects to the owner. canPerform is a separate static
 * check of whether an actor's statuses let a command fire.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class BattleCommandState extends BattleBehavior
{
	protected BattleCommandState(int mode)
	  {
	    this.mode = mode;
	    this.commandId = 169921;
	  }
	
	/**
	 * Command 3 needs status 4, and command 5 needs any of statuses 1, 2 or 51. Command 2 needs
	 * status 6 and a 25% roll, and on success it clears statuses 31 and 43 before returning true.
	 * Every other command is false.
	 */
	protected static boolean canPerform(int command, BattleActor actor)
	  {
	    boolean result = false;
	    boolean success = true;
	    switch (command)
	    {
	    default: 
	      return false;
	    case 3: 
	      if (actor.hasStatus(4)) {
	        result = success;
	      }
	      break;
	    case 5: 
	      if ((actor.hasStatus(1)) || (actor.hasStatus(2)) || (actor.hasStatus(51))) {
	        return success;
	      }
	      break;
	    case 2: 
	      if ((actor.hasStatus(6)) && (Util.rollPercent(25)))
	      {
	        actor.clearStatus(31);
	        actor.clearStatus(43);
	        return success;
	      }
	      break;
	    }
	    return result;
	  }
	  
	  @Override
	  public final int getIndex()
	  {
	    // Modes 2, 3 and 5 report index -1, while other modes use the base index.
	    switch (this.mode)
	    {
	    case 2: 
	    case 3: 
	    case 5: 
	      return -1;
	    default: 
	      return super.getIndex();
	    }
	  }
	  
	  @Override
	  protected final void prepareTurn()
	  {
	    BattleActor actor = this.owner;
	    // actCount is reset on every call; only modes 2 and 3 (sub actions 2 to 4) set it back to
	    // 1.
	    this.actCount = 0;
	    switch (this.mode)
	    {
	    default: 
	      super.prepareTurn();
	      return;
	    case 5: 
	      beginAction();
	      setTargetActor(actor);
	      // Only the first matching status sends a request, checked in the order 2, 1, 51, the
	      // same priority chooseAction uses. An actor with none of them gets no request.
	      if (actor.hasStatus(2))
	      {
	        sendRequest(219);
	        return;
	      }
	      if (actor.hasStatus(1))
	      {
	        sendRequest(218);
	        return;
	      }
	      if (actor.hasStatus(51))
	      {
	        sendRequest(220);
	        return;
	      }
	      return;
	    case 2: 
	      beginAction();
	      setTargetActor(actor);
	      this.actCount = 1;
	      sendRequest(35);
	      return;
	    case 3: 
	      if (isImmuneStatus()) {
	        return;
	      }
	      beginAction();
	      sendRequest(18);
	      
	      // Rolls 0–50 give sub action 0 (51%), 51–70 give 1, 71–80 give 2, 81–90 give 3, and
	      // 91–99 give 4 once the loop passes every threshold. For example, roll 75 passes 50 and
	      // 70 but not 80, so j = 2.
	      int[] thresholds = { 50, 70, 80, 90 };
	      int roll = Util.randomRange(0, 99);
	      
	      // the first threshold not below the roll picks the sub action
	      int j;
	      for (j = 0; (j < 4) && (roll > thresholds[j]); j++) {
	      }
	      this.subMode = j;
	      switch (j)
	      {
	      case 1:
	        setTargetActor(pickAliveUnit(actor.backRow));
	        return;
	      case 2:
	      case 3:
	        break;
	      case 4:
	        // Sub action 4 takes the name of a living back-row unit but still targets the owner,
	        // through the shared code after the switch.
	        setActorName(pickAliveUnit(actor.backRow).name);
	        break;
	      default:
	        setTargetActor(pickAliveUnit(actor.frontRow));
	        return;
	      }
	      setTargetActor(actor);
	      this.actCount = 1;
	      return;
	    }
	  }
	  
	  @Override
	  protected final int chooseAction()
	  {
	    int result = -1;
	    int i = 1;
	    BattleActor actor = this.owner;
	    switch (this.mode)
	    {
	    default: 
	      return super.chooseAction();
	    case 5: 
	      setTargetActor(actor);
	      int m;
	      if (actor.hasStatus(2))
	      {
	        // Status 2 costs a tenth of max HP, and status 1 or 51 without 2 costs a twentieth;
	        // the fall-through of 1 only applies when none of these statuses is set. A result of
	        // 0, such as 15 / 20, leaves i at its minimum of 1. The loss is then capped at current
	        // HP, so it never goes below zero.
	        m = actor.maxHp / 10;
	      }
	      else if ((!actor.hasStatus(1)) && (!actor.hasStatus(51)))
	      {
	        m = 1;
	      }
	      else
	      {
	        m = actor.maxHp / 20;
	      }
	      if (m != 0) {
	        i = m;
	      }
	      int n = actor.currentHp;
	      if (n < i) {
	        i = n;
	      }
	      actor.damage(i);
	      setHasDamage(i);
	      setCurrentTarget(i);
	      sendRequest(221);
	      return -1;
	    case 2: 
	      BattleActor self = this.owner;
	      int[] messages = { 27, 28, 29, 30 };
	      // The roll both chooses the effect and indexes messages, so the four message ids must
	      // stay in the order of the cases.
	      int roll = Util.randomRange(0, 3);
	      beginAction();
	      switch (roll)
	      {
	      case 0:
	        self.setStatus(5);
	        break;
	      case 1:
	        self.setStatus(4);
	        break;
	      case 2:
	        setTargetActor(self);
	        // Loses a fifth of max MP, at least 1 if the owner has any MP, and never more than it
	        // has. For example, maxMp 12 gives 2, while maxMp 4 with 3 MP left gives 1.
	        int mpLoss = self.maxMp / 5;
	        if ((mpLoss == 0) && (self.currentMp != 0)) {
	          mpLoss = i;
	        }
	        if (self.currentMp < mpLoss) {
	          mpLoss = self.currentMp;
	        }
	        self.currentMp -= mpLoss;
	        setCurrentTarget(mpLoss);
	        break;
	      case 3:
	        setTargetActor(self);
	        // Loses a fifth of max HP, at least 1 and capped at current HP, in the same way as
	        // mode 5.
	        int k = self.maxHp / 5;
	        if (k != 0) {
	          i = k;
	        }
	        if (self.currentHp < i) {
	          i = self.currentHp;
	        }
	        self.damage(i);
	        setHasDamage(i);
	        setCurrentTarget(i);
	        break;
	      default:
	        break;
	      }
	      sendRequest(messages[roll]);
	      return -1;
	    case 3: 
	      // subMode comes from the roll in prepareTurn, so chooseAction must not run in mode 3
	      // before prepareTurn has. The && only calls performAttack when the chance roll passes,
	      // so a failed roll makes no attack and keeps the plain message with result -1.
	      this.handled = true;
	      int messageId;
	      switch (this.subMode)
	      {
	      case 0:
	        messageId = 120;
	        if (Util.rollPercent(75) && performAttack() == 16) {
	          messageId = 169;
	          result = 16;
	        }
	        break;
	      case 1:
	        messageId = 121;
	        if (Util.rollPercent(25) && performAttack() == 16) {
	          messageId = 168;
	          result = 16;
	        }
	        break;
	      case 2:
	        int effect;
	        // Sub action 2 always attacks and queues effect 168 after a result of 16 or 120
	        // otherwise; either way it shows message 154.
	        if (performAttack() == 16) {
	          effect = 168;
	          result = 16;
	        } else {
	          effect = 120;
	          result = -1;
	        }
	        queueAction(effect, 7);
	        messageId = 154;
	        break;
	      case 3:
	        messageId = 155;
	        break;
	      case 4:
	        messageId = 156;
	        break;
	      default:
	        messageId = 0;
	        break;
	      }
	      sendRequest(messageId);
	      return result;
	    }
	  }
	  
	  @Override
	  protected final void tryCounterMove()
	  {
	    // In mode 3 the counter replaces the inherited one: the owner's attack value becomes
	    // damage dealt to whatever BattleController.getActive returns.
	    switch (this.mode)
	    {
	    case 3: 
	      BattleActor actor = this.owner;
	      int state = BattleState.phase;
	      BattleController.getActive().damage(actor.attack);
	      return;
	    default: 
	      super.tryCounterMove();
	      return;
	    }
	  }
	  
	  /**
	   * Fixed at construction, and it chooses the branch in every override; handled is only set to
	   * true, by mode 3's chooseAction.
	   */
	  private final int mode;
	  private int commandId;
	  private boolean handled;

}
