/*
 * Holds the state of one battle action and steps it through to its end, with static tables shared
 * by every action. The static init loads per-item tables (result codes, sound channels, status
 * ids, hit-rate percents) from data files and must run before any instance looks them up. For each
 * action, a buildTargets variant fills commandQueue with targets, then prepareTurn, prepareRetry
 * or prepareSkip sets the first target and queues opening messages. runStep is then called
 * repeatedly: it first shows up to four queued messages, then moves through phases 0 to 8. Those
 * phases cover the opening message, sound and effect, the reactions from the try* methods for each
 * target, the result chosen by chooseAction, the move to the next target, and the wrap-up, with an
 * optional chained second behavior. Static fields such as seIds, lastSeAction, lastResult,
 * skipFlag and interruptFlag are shared by every instance.
 */
package com.valvirio.android_googleplay.field;

import java.util.Vector;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * Members such as getIndex, hasFlag, typeA, typeB, typeC, valueA and valueB are not declared here
 * and are reached through ItemData; each behavior is therefore tied to the item it was built from,
 * and most decisions below switch on that item's index and flags.
 */
class BattleBehavior extends ItemData {

   private static BattleController battleSink = null;
   // typeB of a skill without an element
   protected static final int noneAttribute = -1;
   /**
    * Result key picked in the last phase 3; tryCounterMove reacts only when it was 16 or 4, so it
    * carries a value from one step to a later one, even across instances.
    */
   private static int lastResult = 0;
   /**
    * Despite its name, this holds the last damage or heal amount given to setCurrentTarget, which
    * also shows that amount in the dialog.
    */
   static int currentTarget = 0;

   /**
    * Six BattleCommandState instances made in init, handed out by getBehavior for indexes 0 to 5.
    */
   private static BattleBehavior[] behaviors = null;
   /**
    * Indexed [item][row][column] with six columns; row 0 holds the keys and rows 1 and 2 the
    * message codes for the player side and the other side, read by getActionCode.
    */
   protected static int[][][] actionTable = null;
   /**
    * One flag per item from NoneEffectFlag.dat, read through hasEffectFlag.
    */
   private static boolean[] noneEffectFlags = null;
   /**
    * One status id per item, applied by performStatusRoll.
    */
   private static int[] badStatusFlags = null;
   /**
    * Four sound channel ids per item; a stored byte of 255 becomes -1, meaning an empty slot.
    */
   private static int[][] seTable = null;
   /**
    * Channel started in each of the four slots by runStep phase 1, or -1; playSe selects from
    * these slots.
    */
   private static int[] seIds = {
         -1, -1, -1, -1
   };
   /**
    * Item whose channels were started last; when the same item acts again, phase 1 does not
    * restart its channels.
    */
   private static int lastSeAction = -1;
   /**
    * Rows indexed by typeC and columns by the target's resistance value; each cell is the percent
    * that computeHitRate starts from.
    */
   private static int[][] defAdjTable = null;
   private static int defAdjCount = 0;

   public static boolean interruptFlag = false;
   /**
    * Set by prepareTurn when owner.tryUseCommand succeeds; at the end of an index 91 action it
    * turns into status 32 on the owner, and resetFlags clears it.
    */
   public static boolean skipFlag = false;
   /**
    * Kinds of queued message that send runStep to phase 5 once shown; with only kind 0 listed, any
    * kind-0 message ends the action after it is displayed.
    */
   private final int[] stopCodes = {
      0
   };

   /**
    * Bit 0 lets phase 4 keep visiting targets even when the owner is no longer alive; runStep
    * zeroes the field when the action finishes.
    */
   int resultFlags = 0;
   int initialFlag = 1;
   /**
    * When 0 or more, prepareRetry and prepareSkip clear the message lines and open this dialog
    * page in place of the normal opening message.
    */
   int pendingRequest = -1;
   /**
    * Second behavior run in phases 7 and 8 after this one has finished its targets; it is cleared
    * whenever those phases are skipped or end.
    */
   BattleBehavior chainBehavior = null;
   /**
    * Queued messages are stored as value and kind pairs; queueCount of them are filled, queueIndex
    * points at the next one to show, and flagMask records which kinds were queued.
    */
   private int[] queuedValues = new int[4];
   private int[] queuedKinds = new int[4];
   private int queueCount = 0;
   private int queueIndex = 0;
   private int flagMask = 0;
   private EffectManager effect = null;
   BattleActor owner = null;
   BattleActor target = null;
   /**
    * Ally of the target holding status 42, chosen in phase 2; it stays set across targets until it
    * has a move status or the follow-up pass ends in phase 4.
    */
   BattleActor followUp = null;
   /**
    * Target recorded by tryPartnerAction; while it is set, no second partner reaction is queued,
    * and queueAfterEffect reads its statuses. Phase 2 clears it for each new target.
    */
   private BattleActor pendingActor = null;
   /**
    * Target holding status 39 when it was hit; its held damage is released when the owner entry
    * inserted after it in commandQueue is reached.
    */
   private BattleActor savedTarget = null;
   /**
    * Bounds of the random damage or heal roll; resetRange loads them from valueA and valueB, and
    * setRangeFromAttack, setLayout and adjustRange rewrite them.
    */
   int rangeMin = 0;
   int rangeMax = 0;
   int priority = 0;
   /**
    * Current runStep state; the queued messages are always shown before the phase runs.
    */
   private int phase = 0;
   /**
    * Counts result steps for this action; tryForcedAction and phase 3 add one, and the
    * saved-target retry in phase 2 takes one away.
    */
   int actCount = 0;
   /**
    * Damage held by the saved target, released by performAttack and computeDamage when the cursor
    * reaches targetIndex.
    */
   int accumulated = 0;
   /**
    * Slot in commandQueue where the owner was reinserted for a saved target, or -1; isCurrentIndex
    * compares it with queueCursor.
    */
   int targetIndex = -1;
   private boolean hasDamage = false;
   /**
    * Once true, computeHitRate returns 100 without any table lookup; computeDamage sets it for
    * indexes 82 to 84, and nothing in this class resets it.
    */
   boolean specialAttack = false;
   boolean followUpPending = false;
   protected int subMode = 0;
   /**
    * Up to eight targets in order; queueCursor points at the one being handled, and a null entry
    * marks the end for nextCommand and hasNextCommand.
    */
   BattleActor[] commandQueue = new BattleActor[8];
   int queueCursor = 0;
   /**
    * Set from outside this class; prepareTurn then starts at phase 3, phase 4 only runs death
    * handling, and the action ends through phase 6.
    */
   protected boolean forceNext = false;
   protected int baseOffset = 0;
   /**
    * isStanced tests for 1; while stanced, phase 2 queues no reactions and performAttack does not
    * record held damage.
    */
   protected int stance = 0;

   protected BattleBehavior() {
   }

   protected BattleBehavior( ItemData item ) {
      super( item );
   }

   /**
    * Loops over rows up to ItemData.count, the same bound init used when it built actionTable and
    * seTable, before dropping the tables themselves.
    */
   public static void releaseStatics() {
      int i = 0;

      int j;
      if ( actionTable != null ) {
         for ( j = 0; j < ItemData.count; ++j ) {
            actionTable[j] = null;
         }
      }

      actionTable = null;
      noneEffectFlags = null;
      badStatusFlags = null;
      if ( seTable != null ) {
         for ( j = 0; j < ItemData.count; ++j ) {
            seTable[j] = null;
         }
      }

      seTable = null;
      if ( defAdjTable != null ) {
         for ( ; i < defAdjCount; ++i ) {
            defAdjTable[i] = null;
         }
      }

      defAdjTable = null;
   }

   /**
    * The queued values stay in their arrays; setting queueCount and queueIndex to zero is enough,
    * because runStep only reads entries below queueCount.
    */
   private void resetFlags() {
      flagMask = 0;
      queueCount = 0;
      queueIndex = 0;
      interruptFlag = false;
      skipFlag = false;
   }

   /**
    * Unlike clearQueue, this also moves the cursor back to slot 0; phase 5 needs that before it
    * rebuilds a new command for the owner.
    */
   private void clearCommands() {
      for ( int i = 0; i < commandQueue.length; ++i ) {
         commandQueue[i] = null;
      }

      queueCursor = 0;
   }

   private BattleActor firstCommand() {
      queueCursor = 0;
      return commandQueue[0];
   }

   private BattleActor currentCommand() {
      return queueCursor < commandQueue.length ? commandQueue[queueCursor] : null;
   }

   /**
    * Collects living units from both of the owner's rows, but only for action index 93 or 156; for
    * those it skips the owner in the front row and then picks one candidate at random through
    * Util.randomRange.
    */
   private BattleActor pickSpecialTarget() {
      UnitGroup[] groups = {
            owner.frontRow, owner.backRow
      };
      BattleActor[] candidates = new BattleActor[6];
      int count = 0;

      int i;
      int j;
      BattleActor a;
      for ( i = 0; i < 2; ++i ) {
         for ( j = 0; j < groups[i].count; ++j ) {
            a = groups[i].getUnit( j );
            if ( !isUnavailable( a ) ) {
               if ( getIndex() == 93 || getIndex() == 156 ) {
                  // the acting unit itself is skipped in its own group
                  if ( i == 0 && a.serial == owner.serial ) {
                     continue;
                  }

                  candidates[count++] = a;
               }
            }
         }
      }

      i = Util.randomRange( 0, count - 1 );
      return candidates[i];
   }

   /**
    * Scans forward from the cursor, passing over dead actors. It returns true when it reaches a
    * null entry first (getCommand also gives null past the end), meaning nothing remains, and
    * false when a living actor still follows.
    */
   private boolean hasNextCommand() {
      int i = queueCursor;

      BattleActor a;
      do {
         ++i;
         a = getCommand( i );
         if ( a == null ) {
            return true;
         }
      } while ( isUnavailable( a ) );

      return false;
   }

   /**
    * Each row is {target status, flag, player-side message, other-side message}. Status 42 on the
    * target blocks every row. The first status found whose flag is set, while no pendingActor is
    * recorded, queues a kind-3 message and turns the action back on the owner. Status 30 does this
    * only for items other than 138 and 120, and returns false for those two items.
    */
   private final boolean tryPartnerAction() {
      int[][] table = {
            {
                  28, 13, 110, 111
            }, {
                  29, 13, 110, 111
            }, {
                  30, 3, 112, 112
            }
      };
      if ( !target.hasStatus( 42 ) ) {
         for ( int i = 0; i < 3; ++i ) {
            if ( target.hasStatus( table[i][0] ) ) {
               if ( hasFlag( table[i][1] ) && pendingActor == null ) {
                  if ( table[i][0] != 30 || getIndex() != 138 && getIndex() != 120 ) {
                     queueAction( target.isPlayerSide ? table[i][2] : table[i][3], 3 );
                     pendingActor = target;
                     // For the status-30 row the reacting target is named as the one acting in the
                     // dialog.
                     if ( i == 2 ) {
                        String name = pendingActor.name;
                        BattleController.getDialog().executor = name;
                     }

                     setTargetActor( owner );
                     return true;
                  }

                  return false;
               }
            }
         }
      }

      return false;
   }

   private boolean hasSavedTarget() {
      return savedTarget != null;
   }

   /**
    * With status 38 on the target and flag 0 on the item, a roll from 0 to 99 picks what happens.
    * Below 20, message 115 is shown and the target stays. From 20 to 39, another living unit of
    * the target's front row is chosen, if more than one is active. From 40 up, a living unit of
    * the owner's front row becomes the target, so a roll of 55 retargets the attack onto the
    * owner's side. Both moving cases show message 114.
    */
   private final boolean tryRandomAlly() {
      int[][] table = {
         {
            38, 0, 114, 115
         }
      };

      for ( int i = 0; i <= 0; ++i ) {
         if ( target.hasStatus( table[0][0] ) && hasFlag( table[0][1] ) ) {
            String name = target.name;
            BattleController.getDialog().interrupter = name;
            int choice;
            int roll = Util.randomRange( 0, 99 );
            if ( roll < 20 ) {
               choice = 0;
            } else if ( roll < 40 ) {
               choice = 1;
               if ( target.frontRow.countActive() > 1 ) {
                  // roll picks the n-th living unit other than the target; for example, with three
                  // active units the roll is 0 or 1, and the loop counts only the units that
                  // qualify.
                  roll = Util.randomRange( 0, target.frontRow.countActive() - 2 );
                  int j = 0;

                  for ( int k = 0; k < 3; ++k ) {
                     if ( target.serial != target.frontRow.getUnit( k ).serial && target.frontRow.getUnit( k ).isAlive() ) {
                        if ( j == roll ) {
                           target = target.frontRow.getUnit( k );
                           break;
                        }

                        ++j;
                     }
                  }
               }
            } else {
               choice = 1;
               roll = Util.randomRange( 0, owner.frontRow.countActive() - 1 );
               int found = 0;

               for ( int j = 0; j < 3; ++j ) {
                  if ( owner.frontRow.getUnit( j ).isAlive() ) {
                     if ( found == roll ) {
                        target = owner.frontRow.getUnit( j );
                        break;
                     }

                     ++found;
                  }
               }
            }

            String name2 = target.name;
            BattleController.getDialog().target = name2;
            queueAction( choice == 1 ? table[0][2] : table[0][3], 3 );
            return true;
         }
      }

      return false;
   }

   /**
    * Needs flag 12 and a living target without statuses 41 and 37. A target holding status 39
    * under flag 8 is left to the saved-target path in phase 2. Otherwise a front-row ally of the
    * target takes the hit: first a random ally with status 41, and failing that, one with status
    * 40 whose partnerActor is the target. Neither kind of ally may have a move status.
    */
   private final boolean tryProtect() {
      if ( hasFlag( 12 ) && target != null && !target.isDead() && !target.hasStatus( 41 ) && !target.hasStatus( 37 ) ) {
         if ( target.hasStatus( 39 ) && hasFlag( 8 ) ) {
            return false;
         } else {
            UnitGroup allies = target.frontRow;
            Vector vector = new Vector( allies.count );

            int i;
            BattleActor actor;
            for ( i = 0; i < allies.count; ++i ) {
               actor = allies.getUnit( i );
               if ( actor != target && actor.hasStatus( 41 ) && !actor.hasMoveStatus() ) {
                  vector.addElement( actor );
               }
            }

            if ( !vector.isEmpty() ) {
               actor = (BattleActor)vector.elementAt( Util.randomRange( 0, vector.size() - 1 ) );
               String name = actor.name;
               BattleController.getDialog().interrupter = name;
               BattleController.getDialog().target = target.name;
               setTargetActor( actor );
               // Kind 4 marks in flagMask that a protector took over; the chosen ally is now the
               // target for the rest of this target's handling.
               queueAction( 116, 4 );
               return true;
            } else {
               for ( i = 0; i < allies.count; ++i ) {
                  actor = allies.getUnit( i );
                  if ( actor != target && actor.hasStatus( 40 ) && !actor.hasMoveStatus() ) {
                     if ( actor.partnerActor == target ) {
                        vector.addElement( actor );
                     }
                  }
               }

               if ( !vector.isEmpty() ) {
                  actor = (BattleActor)vector.elementAt( Util.randomRange( 0, vector.size() - 1 ) );
                  String name = actor.name;
                  BattleController.getDialog().interrupter = name;
                  BattleController.getDialog().target = target.name;
                  setTargetActor( actor );
                  queueAction( 116, 4 );
                  return true;
               } else {
                  return false;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Only item 118 does this, and only when the owner's isReadyFlags[1] is set. It then clears
    * that flag and values[1] for every unit in both of the owner's rows, so the status-15 row of
    * prepareTurn stops matching for all of them.
    */
   private final boolean tryResetMods() {
      if ( getIndex() == 118 ) {
         if ( owner.commandSet.isReadyFlags[1] ) {
            for ( int i = 0; i < owner.frontRow.count; ++i ) {
               owner.frontRow.getUnit( i ).commandSet.isReadyFlags[1] = false;
               owner.frontRow.getUnit( i ).commandSet.values[1] = 0;
            }

            for ( int j = 0; j < owner.backRow.count; ++j ) {
               owner.backRow.getUnit( j ).commandSet.isReadyFlags[1] = false;
               owner.backRow.getUnit( j ).commandSet.values[1] = 0;
            }

            queueAction( 256, 5 );
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Skipped once a kind-3 message is queued. A kind-0 message is a stop code, so after message
    * 146 is shown the action jumps to phase 5.
    */
   private final boolean trySkillAction() {
      int[][] table = {
         {
            16, 19, 146
         }
      };
      if ( !isFlagSet( 3 ) ) {
         for ( int i = 0; i <= 0; ++i ) {
            if ( target.hasStatus( table[0][0] ) && hasFlag( table[0][1] ) ) {
               BattleActor.applyCommand( owner.currentCommand );
               queueAction( table[0][2], 0 );
               target.clearStatus( 16 );
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Run when the action ends, so these six owner statuses last for one action at most.
    */
   private final void clearStatusFlags() {
      int[] ids = {
            17, 18, 19, 20, 44, 45
      };

      for ( int i = 0; i < 6; ++i ) {
         if ( owner.hasStatus( ids[i] ) ) {
            owner.clearStatus( ids[i] );
         }
      }

   }

   /**
    * Both rows use flag 15 and message 122, so either status on the target is enough; kind 1 later
    * suppresses the normal result in phase 3.
    */
   private final boolean tryFollowUp() {
      int[][] table = {
            {
                  21, 15, 122
            }, {
                  32, 15, 122
            }
      };

      for ( int i = 0; i < 2; ++i ) {
         if ( target.hasStatus( table[i][0] ) && hasFlag( table[i][1] ) ) {
            queueAction( table[i][2], 1 );
            return true;
         }
      }

      return false;
   }

   /**
    * Needs flag 8 and a target with no move status; items 94, 157, 96 and 97 never trigger it on
    * the owner. diff is the target's effective defense minus the owner's, and the first row whose
    * threshold diff exceeds gives the percent chance. For example, a diff of 250 passes no row
    * until 200 and gets 30, and a diff of 5 gets 1. A diff of 0 or less gets no chance and falls
    * back to a 1 percent roll that also needs GameHelper.isFileReady.
    */
   private final boolean tryEscapeRoll() {
      int[][] table = new int[][] {
         {
            500, 50
         }, {
            400, 40
         }, {
            300, 35
         }, {
            200, 30
         }, {
            150, 25
         }, {
            100, 20
         }, {
            60, 15
         }, {
            40, 10
         }, {
            20, 5
         }, {
            10, 2
         }, {
            0, 1
         }
      };
      if ( !hasFlag( 8 ) ) {
         return false;
      } else if ( target.hasMoveStatus() ) {
         return false;
      } else if ( getIndex() == 94 || getIndex() == 157 || getIndex() == 96 || getIndex() == 97 ) {
         if ( owner == target ) {
            return false;
         }
      }

      int chance = 0;
      int diff = target.getEffectiveDefense() - owner.getEffectiveDefense();

      int i;
      for ( i = 0; i < 11; ++i ) {
         if ( diff > table[i][0] ) {
            chance = table[i][1];
            break;
         }
      }

      if ( chance > 0 ) {
         if ( Util.rollPercent( chance ) ) {
            queueAction( 117, 1 );
            return true;
         }
      } else if ( Util.rollPercent( 1 ) && GameHelper.isFileReady() ) {
         queueAction( 117, 1 );
         return true;
      }

      return false;
   }

   /**
    * The owner must have status 13 and the item flag 6, and then a 60 percent roll decides; the
    * message depends on the owner's side.
    */
   private final boolean tryCounter() {
      int[][] table = {
         {
            13, 6, 60, 120, 121
         }
      };
      if ( !target.isDead() ) {
         for ( int i = 0; i <= 0; ++i ) {
            if ( owner.hasStatus( table[0][0] ) && hasFlag( table[0][1] ) && Util.rollPercent( table[0][2] ) ) {
               queueAction( owner.isPlayerSide ? table[0][3] : table[0][4], 1 );
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The target must have no move status and must hold status 22, the item must have flag 8, and a
    * 50 percent roll must pass; the queued kind-1 message then replaces the normal result.
    */
   private final boolean tryHealSelf() {
      int[][] table = {
         {
            22, 8, 50, 118
         }
      };
      if ( !target.hasMoveStatus() ) {
         for ( int i = 0; i <= 0; ++i ) {
            if ( target.hasStatus( table[0][0] ) && hasFlag( table[0][1] ) && Util.rollPercent( table[0][2] ) ) {
               queueAction( table[0][3], 1 );
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns true while a target exists, or when the item index is negative. With no target, items
    * 30 and 31 queue the side's code for key 20, and most others queue message 48. Item 91 queues
    * nothing unless the owner has status 32. Each of these messages is kind 0, so the action stops
    * after it.
    */
   private final boolean checkNoTarget() {
      int[] ids = {
            31, 30
      };
      if ( target == null && getIndex() >= 0 ) {
         for ( int i = 0; i < 2; ++i ) {
            if ( getIndex() == ids[i] ) {
               queueAction( getActionCode( 20, owner.isPlayerSide ), 0 );
               return false;
            }
         }

         if ( getIndex() != 91 || getIndex() == 91 && owner.hasStatus( 32 ) ) {
            queueAction( 48, 0 );
         }

         return false;
      }

      return true;
   }

   /**
    * Defense scaling needs flag 8, an element on typeB, and a cursor not on the reinserted owner
    * slot; items 94 and 157 also skip it when aimed at the owner.
    */
   private boolean canApplyDefense() {
      return hasFlag( 8 ) && typeB != noneAttribute && !isCurrentIndex()
            && ( getIndex() != 94 && getIndex() != 157 || owner != target );
   }

   /**
    * Every behavior made here is a BattleAi wrapping the item with that id, tied to the acting
    * unit.
    */
   protected static final BattleBehavior create( int id, BattleActor actor ) {
      ItemData item = ItemData.get( id );
      BattleBehavior behavior = new BattleAi( item );
      behavior.owner = actor;
      return behavior;
   }

   protected static final void activate( BattleActor actor ) {
      BattleController.setActiveCard( actor );
   }

   /**
    * Each file that fails to load shows the first error message and leaves its table null; the
    * remaining files are still read.
    */
   protected static final void init( BattleController sink ) {
      battleSink = sink;
      behaviors = new BattleBehavior[6];
      byte[] data = ActorRegistry.loadBytes( "Battle/Behavior.dat" );
      if ( data == null ) {
         ActorRegistry.showError(ActorRegistry.errorMessages[0]);
      } else {
         int pos = 0;
         // Each item takes 30 bytes: six one-byte keys, then six 16-bit codes for the player side
         // and six for the other side. Item i therefore starts at offset 30*i, and bytes 0x01 0x2C
         // in a code row give 300.
         actionTable = new int[ItemData.count][3][6];

         for ( int i = 0; i < ItemData.count; ++i ) {
            for ( int j = 0; j < 3; ++j ) {
               for ( int k = 0; k < 6; ++k ) {
                  // row 0 holds one-byte keys, rows 1 and 2 big-endian 16-bit codes
                  if ( j == 0 ) {
                     actionTable[i][j][k] = data[pos++] & 255;
                  } else {
                     actionTable[i][j][k] = ( data[pos++] & 255 ) << 8 | data[pos++] & 255;
                  }
               }
            }
         }
      }

      byte[] flagData = ActorRegistry.loadBytes( "Battle/NoneEffectFlag.dat" );
      if ( flagData == null ) {
         ActorRegistry.showError(ActorRegistry.errorMessages[0]);
      } else {
         noneEffectFlags = new boolean[ItemData.count];

         for ( int i = 0; i < ItemData.count; ++i ) {
            if ( flagData[i] != 0 ) {
               noneEffectFlags[i] = true;
            } else {
               noneEffectFlags[i] = false;
            }
         }
      }

      byte[] statusData = ActorRegistry.loadBytes( "Battle/AbilityBadStatusFlag.dat" );
      if ( statusData == null ) {
         ActorRegistry.showError(ActorRegistry.errorMessages[0]);
      } else {
         badStatusFlags = new int[ItemData.count];

         for ( int i = 0; i < ItemData.count; ++i ) {
            badStatusFlags[i] = statusData[i] & 255;
         }
      }

      byte[] seData = ActorRegistry.loadBytes( "Battle/AbilitySETable.dat" );
      if ( seData == null ) {
         ActorRegistry.showError(ActorRegistry.errorMessages[0]);
      } else {
         seTable = new int[ItemData.count][4];

         for ( int i = 0; i < ItemData.count; ++i ) {
            for ( int j = 0; j < 4; ++j ) {
               seTable[i][j] = seData[i * 4 + j] & 255;
               if ( seTable[i][j] == 255 ) {
                  seTable[i][j] = -1;
               }
            }
         }
      }

      byte[] adjData = ActorRegistry.loadBytes( "Battle/defAdjTbl.bin" );
      if ( adjData == null ) {
         ActorRegistry.showError(ActorRegistry.errorMessages[0]);
      } else {
         // Byte 1 holds the row count and rows of four bytes start at byte 2; byte 0 is not read.
         defAdjCount = adjData[1] & 255;
         defAdjTable = new int[defAdjCount][4];

         for ( int i = 0; i < defAdjCount; ++i ) {
            for ( int j = 0; j < 4; ++j ) {
               defAdjTable[i][j] = adjData[i * 4 + 2 + j] & 255;
            }
         }
      }

      behaviors[0] = new BattleCommandState( 0 );
      behaviors[1] = new BattleCommandState( 1 );
      behaviors[2] = new BattleCommandState( 2 );
      behaviors[3] = new BattleCommandState( 3 );
      behaviors[4] = new BattleCommandState( 4 );
      behaviors[5] = new BattleCommandState( 5 );
   }

   protected static final void setActorName( String name ) {
      BattleController.getDialog().interrupter = name;
   }

   /**
    * Shifts every entry from slot onward one place to the right and puts actor at slot. For
    * example, [A, B, C] with slot 1 becomes [A, X, B, C]. When the last slot is already filled,
    * the method returns false before changing anything, because the copies go only into the
    * scratch array until then.
    */
   private boolean insertCommand( BattleActor actor, int slot ) {
      BattleActor[] shifted = new BattleActor[commandQueue.length];
      if ( commandQueue.length <= slot ) {
         return false;
      } else {
         int j;
         for ( j = slot; j < commandQueue.length; ++j ) {
            if ( commandQueue[j] != null ) {
               if ( shifted.length <= j + 1 ) {
                  return false;
               }

               shifted[j + 1] = commandQueue[j];
            }
         }

         commandQueue[slot] = actor;

         for ( j = slot + 1; j < commandQueue.length; ++j ) {
            if ( shifted[j] != null ) {
               commandQueue[j] = shifted[j];
            }
         }

         return true;
      }
   }

   /**
    * The same test as canApplyDefense without the flag 8 requirement, used for the layer and owner
    * scaling of damage.
    */
   private boolean canApplyBoost() {
      return typeB != noneAttribute && !isCurrentIndex() && ( getIndex() != 94 && getIndex() != 157 || owner != target );
   }

   /**
    * Follows up a reaction from tryPartnerAction: the first of statuses 28 and 30 still on
    * pendingActor, with its flag set, queues a kind-5 message and is cleared, so it fires once.
    */
   private void queueAfterEffect() {
      int[][] table = {
            {
                  28, 13, 150
            }, {
                  30, 3, 151
            }
      };
      if ( pendingActor != null ) {
         for ( int i = 0; i < 2; ++i ) {
            if ( pendingActor.hasStatus( table[i][0] ) ) {
               if ( hasFlag( table[i][1] ) ) {
                  queueAction( table[i][2], 5 );
                  pendingActor.clearStatus( table[i][0] );
                  return;
               }
            }
         }

      }
   }

   /**
    * Reads hasEffectFlag for this item and the owner's side; it is false while no owner is set.
    */
   protected final boolean isImmuneStatus() {
      return owner != null && hasEffectFlag( getIndex(), owner.isPlayerSide );
   }

   /**
    * Stops at the first unit that finds the eight slots full and reports false; units added before
    * that stay in the queue.
    */
   private boolean addAllCommands( UnitGroup group ) {
      for ( int i = 0; i < group.count; ++i ) {
         if ( !addCommand( group.getUnit( i ) ) ) {
            return false;
         }
      }

      return true;
   }

   /**
    * True only when the id is in range, its NoneEffectFlag is set, and flagTable maps the item's
    * typeA to the same boolean as flag.
    */
   protected static final boolean hasEffectFlag( int id, boolean flag ) {
      if ( id >= 0 && id <= ItemData.count - 1 ? noneEffectFlags[id] : false ) {
         ItemData item = ItemData.get( id );
         if ( flag == ItemData.flagTable[item.typeA] ) {
            return true;
         }
      }

      return false;
   }

   /**
    * The first row whose owner status and item flag both match replaces value by
    * Util.randomPercent with that row's percents. When flag is true the upper percent is taken
    * from the fourth column. For the first row, for example, the call is (value, 250, 300) with
    * flag true and (value, 250, 250) with flag false.
    */
   private final int applyItemBonus( int value, boolean flag ) {
      int[][] table = {
            {
                  31, 9, 250, 300
            }, {
                  34, 3, 200, 250
            }, {
                  23, 10, 180, 180
            }, {
                  32, 15, 150, 150
            }
      };

      for ( int i = 0; i < 4; ++i ) {
         if ( owner.hasStatus( table[i][0] ) ) {
            if ( hasFlag( table[i][1] ) ) {
               value = Util.randomPercent( value, table[i][2], table[i][flag ? 3 : 2] );
               break;
            }
         }
      }

      return value;
   }

   protected static final BattleBehavior getBehavior( int index ) {
      return index >= 0 && 6 > index ? behaviors[index] : null;
   }

   /**
    * True only when both items have a root whose index is not 0 and the two root indexes are
    * equal; damage then gets 125 percent, so 80 becomes 100.
    */
   private static boolean sameRootItem( int a, int b ) {
      return ItemData.get( a ).getRoot().getIndex() == 0 ? false
            : ( ItemData.get( b ).getRoot().getIndex() == 0 ? false
                  : ( ItemData.get( a ).getRoot().getIndex() == ItemData.get( b ).getRoot().getIndex() ? true : false ) );
   }

   protected static final void sendRequest( int id ) {
      BattleController.getDialog().setPage( id );
   }

   protected static final void setCurrentTarget( int value ) {
      BattleController.getDialog().setFullWidthValue( value );
      currentTarget = value;
   }

   /**
    * The wait comes from the channel level by integer division. A level of 68608 gives
    * 68608*100/1024/67 = 100, and any level below 687 gives 0.
    */
   public static void playSe( int channel ) {
      if ( channel >= 0 && channel < 4 ) {
         ActorRegistry.selectChannel( seIds[channel] );
         BattleController.setDelay( ActorRegistry.getChannelLevel( seIds[channel] ) * 100 / 1024 / 67 );
      }
   }

   /**
    * The first target status among 33, 37 and 36 whose flag is also set scales value through
    * Util.percentOf with 200, 10 or 50; later rows are not checked after a match.
    */
   private final int applyStatBonus( int value ) {
      int[][] table = {
            {
                  33, 0, 200
            }, {
                  37, 7, 10
            }, {
                  36, 7, 50
            }
      };

      for ( int i = 0; i < 3; ++i ) {
         if ( target.hasStatus( table[i][0] ) ) {
            if ( hasFlag( table[i][1] ) ) {
               value = Util.percentOf( value, table[i][2] );
               break;
            }
         }
      }

      return value;
   }

   /**
    * Both bounds are clamped up to 1, so a roll never starts at 0 or below, even with an attack of
    * 0.
    */
   protected final void setRangeFromAttack() {
      int low = Util.percentOf( owner.attack, 95 );
      int high = Util.percentOf( owner.attack, 105 );
      rangeMin = low <= 0 ? 1 : low;
      rangeMax = high > 0 ? high : 1;
   }

   /**
    * Both bounds come from the owner's attack at 95 and 110 percent, clamped to at least 1.
    */
   protected final void setRangeFromDefense() {
      int low = Util.percentOf( owner.attack, 95 );
      int high = Util.percentOf( owner.attack, 110 );
      rangeMin = low <= 0 ? 1 : low;
      rangeMax = high > 0 ? high : 1;
   }

   /**
    * Runs when the item has flag 17, the last result key was 16 or 4, and no kind-1 message is
    * queued, or when a kind-6 message is queued. Each of target statuses 3 and 4 gets a 50 percent
    * roll. The first success queues its message and clears the status, and a failed roll moves on
    * to the next row.
    */
   protected void tryCounterMove() {
      int[][] table = {
            {
                  3, 148
            }, {
                  4, 149
            }
      };
      if ( hasFlag( 17 ) && ( lastResult == 16 || lastResult == 4 ) && !isFlagSet( 1 ) || isFlagSet( 6 ) ) {
         for ( int i = 0; i < 2; ++i ) {
            if ( target.hasStatus( table[i][0] ) ) {
               if ( Util.rollPercent( 50 ) ) {
                  queueAction( table[i][1], 5 );
                  target.clearStatus( table[i][0] );
                  break;
               }
            }
         }

      }
   }

   /**
    * Status 7 marks the death message as shown, so a second call on the same dead target still
    * returns true but queues nothing.
    */
   public final boolean tryDeathHandling() {
      int[] ids = {
            224, 225
      };
      if ( target.isDead() ) {
         if ( !target.hasStatus( 7 ) ) {
            queueAction( target.isPlayerSide ? ids[0] : ids[1], 5 );
            target.setStatus( 7 );
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Each of the owner's five recentIds that is not -1 is checked bit by bit for bits 0 to 12. A
    * set bit rolls BitUtil.getValue times the chance for the target's resistance j+7, divided by
    * 100. With a value of 40 and resistance 1, that is 40*90/100 = 36 percent. Resistance 3 gives
    * 0. The first success returns its bit, and -1 means none passed.
    */
   protected final int pickElementSlot() {
      int[] chances = {
            100, 90, 60, 0
      };

      for ( int i = 0; i < 5; ++i ) {
         if ( owner.recentIds[i] != -1 ) {
            for ( int j = 0; j < 13; ++j ) {
               if ( BitUtil.testBit( owner.recentIds[i], j ) != 0
                     && Util.rollPercent( BitUtil.getValue( owner.recentIds[i] ) * chances[target.getResistance( j + 7 )] / 100 ) ) {
                  return j;
               }
            }
         }
      }

      return -1;
   }

   protected final boolean isStanced() {
      return stance == 1;
   }

   /**
    * Finds key value in row 0 of this item's table and returns the code in the same column of the
    * side's row. For example, with key 2 in column 0, the player side gets row 1 column 0. Returns
    * -1 for an item index out of range or a key not found.
    */
   protected final int getActionCode( int value, boolean flag ) {
      int action = getIndex();
      if ( action >= 0 && action <= ItemData.count - 1 ) {
         int[][] table = actionTable[action];
         int[] keys = table[0];
         int[] values = table[flag ? 1 : 2];
         if ( keys.length == values.length ) {
            for ( int i = 0; i < keys.length; ++i ) {
               if ( value == keys[i] ) {
                  return values[i];
               }
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   protected final int comparePriority( BattleBehavior other ) {
      int theirPriority = other.priority;
      return this.priority == theirPriority ? 0 : ( this.priority > theirPriority ? 1 : -1 );
   }

   /**
    * Holds at most three candidates, the size of one group read from getUnit.
    */
   protected final BattleActor pickAliveUnit( UnitGroup group ) {
      BattleActor[] candidates = new BattleActor[3];
      int count = 0;

      int i;
      for ( i = 0; i < group.count; ++i ) {
         BattleActor a = group.getUnit( i );
         if ( !isUnavailable( a ) ) {
            candidates[count++] = a;
         }
      }

      i = Util.randomRange( 0, count - 1 );
      return candidates[i];
   }

   /**
    * A fifth call is dropped silently. Each kind sets bit 1<<kind in flagMask, which isFlagSet and
    * runStep read: kind 0 stops the action and kind 1 suppresses the result phase.
    */
   protected final void queueAction( int value, int kind ) {
      if ( queueCount != 4 ) {
         queuedKinds[queueCount] = kind;
         queuedValues[queueCount++] = value;
         flagMask |= 1 << kind;
      }
   }

   /**
    * Works only on a dead target and after the chance roll passes. It restores a percent of maxHp
    * (at least 1), clears stat mods and statuses, and sets status 46. Returns 16 on revival, and
    * otherwise 26 for item 30 or 20.
    */
   protected final int tryHeal( int chance, int amount ) {
      int result;
      if ( target.isDead() && Util.rollPercent( chance ) ) {
         int raw = Util.percentOf( target.maxHp, amount );
         int heal = raw <= 0 ? 1 : raw;
         target.heal( heal );
         target.resetAllStatMods();
         target.resetStatuses();
         target.setStatus( 46 );
         if ( BattleState.isResult() && target.isPlayerSide ) {
            // During the result state, a player-side target also gets status 51 when the current
            // sub-phase maps to 7 and its learnBits entry for that sub-phase is 0.
            if ( BattleController.phaseMap[BattleState.getSubPhase()] == 7 && target.learnBits[BattleState.getSubPhase()] == 0 ) {
               target.setStatus( 51 );
            }
         }

         result = 16;
      } else {
         result = getIndex() == 30 ? 26 : 20;
      }

      return result;
   }

   /**
    * With flag true the hit rate is 100. If the owner is also alone (one active front unit and no
    * active back unit), 99 percent of the target's current HP is taken at once. Otherwise, after a
    * hit roll, a failed chance roll on a target above 1 HP does the same. A passed chance roll, or
    * a target at 1 HP, gets status 7. Returns 21 or 9 for damage, 22 or 8 for status 7, and 20 for
    * a miss.
    */
   protected final int tryRecover( int chance, boolean flag ) {
      int rate = flag ? 100 : computeHitRate();
      int result = 20;
      int amount;
      if ( flag && owner.frontRow.countActive() == 1 && owner.backRow.noneActive() ) {
         amount = Util.percentOf( target.currentHp, 99 );
         target.damage( amount );
         // The target is always left at 1 HP; amount is lowered by one so the value shown matches
         // the HP actually removed.
         if ( target.currentHp <= 0 ) {
            target.currentHp = 1;
            --amount;
         }

         setCurrentTarget( amount );
         setHasDamage( amount );
         result = flag ? 21 : 9;
      } else if ( Util.rollPercent( rate ) ) {
         if ( !Util.rollPercent( chance ) && target.currentHp > 1 ) {
            amount = Util.percentOf( target.currentHp, 99 );
            target.damage( amount );
            if ( target.currentHp <= 0 ) {
               target.currentHp = 1;
               --amount;
            }

            setCurrentTarget( amount );
            setHasDamage( amount );
            result = flag ? 21 : 9;
         } else {
            target.setStatus( 7 );
            result = flag ? 22 : 8;
         }
      }

      return result;
   }

   /**
    * Fills the first null slot; returns false when all eight slots hold an actor.
    */
   protected final boolean addCommand( BattleActor actor ) {
      boolean result = false;

      for ( int i = 0; i < commandQueue.length; ++i ) {
         if ( commandQueue[i] == null ) {
            commandQueue[i] = actor;
            result = true;
            break;
         }
      }

      return result;
   }

   protected final BattleActor getCommand( int index ) {
      return index >= 0 && index < commandQueue.length ? commandQueue[index] : null;
   }

   /**
    * shift centers a square of side height/2 in width. For width 320 and height 480: half = 20 and
    * shift = 40, which exceeds half, so offset = -2 and half = 4, giving rangeMin 38, rangeMax 44
    * and baseOffset 38. For width 100 and height 400, shift is negative, so the result is rangeMin
    * 0 and rangeMax 1.
    */
   protected final void setLayout( int width, int height ) {
      int offset = 0;
      int half = width / 16;
      int halfHeight = height / 2;
      int shift = ( width - halfHeight ) / 2;
      if ( shift <= 0 ) {
         half = 1;
         shift = 0;
      } else if ( shift > half && width > halfHeight ) {
         offset = -shift / 16;
         half = shift / 16 + 2;
      } else {
         shift = 0;
      }

      rangeMin = shift + offset + 0;
      rangeMax = half + shift;
      baseOffset = shift + offset;
   }

   protected final void setCommandAt( BattleActor actor ) {
      if ( queueCursor < commandQueue.length ) {
         commandQueue[queueCursor] = actor;
      }
   }

   /**
    * clearQueue leaves queueCursor where it was, so the actor lands in slot 0 but the cursor may
    * still point at a later slot.
    */
   protected final void resetAndAdd( BattleActor actor ) {
      clearQueue();
      addCommand( actor );
   }

   /**
    * Starts an action that picks its own target (the command states): phase 0 with no queued
    * messages and a cleared window, the owner named as the one acting.
    */
   protected final void beginAction() {
      phase = 0;
      resetFlags();
      BattleMessage.clearLines();
      actCount = 0;
      BattleController.getDialog().executor = owner.name;
   }

   protected final boolean isIdleAction() {
      return getIndex() == 0;
   }

   protected final boolean isRecovery() {
      return getIndex() == 91 || getIndex() == 140;
   }

   /**
    * A null actor counts as available, so the loops that skip dead actors stop on null entries
    * instead of passing over them.
    */
   protected boolean isUnavailable( BattleActor actor ) {
      return actor != null ? actor.isDead() : false;
   }

   protected final void setTargetActor( BattleActor actor ) {
      target = actor;
      if ( actor != null ) {
         String name = target.name;
         BattleController.getDialog().target = name;
      }

   }

   protected final boolean isMagicAction() {
      boolean result = false;
      int[] ids = {
            30, 31, 32, 110, 140
      };

      for ( int i = 0; i < 5; ++i ) {
         if ( getIndex() == ids[i] ) {
            result = true;
            break;
         }
      }

      return result;
   }

   /**
    * Previews damage against actor without applying it: target is swapped in and restored at the
    * end. It still changes actCount, stance, baseOffset and the range bounds on this instance. It
    * starts from rangeMin, the lowest roll, and returns -1 for a null or dead actor.
    */
   protected final int computeDamage( BattleActor actor ) {
      int result = -1;
      if ( actor != null && !isUnavailable( actor ) ) {
         BattleActor saved = target;
         target = actor;
         actCount = 0;
         stance = 0;
         baseOffset = -1;
         resetRange();
         // The plain resetRange never sets baseOffset, so rangeMin is overridden only when a
         // resetRange sets baseOffset to 0 or more.
         if ( baseOffset >= 0 ) {
            rangeMin = baseOffset;
         }

         if ( getIndex() == 82 || getIndex() == 83 || getIndex() == 84 ) {
            specialAttack = true;
         }

         // Item 86 adds the item bonus on top of rangeMin instead of replacing it.
         int value = getIndex() == 86 ? rangeMin + applyItemBonus( rangeMin, false ) : applyItemBonus( rangeMin, false );
         result = Util.percentOf( applyStatBonus( value ), computeHitRate() );
         int action = getIndex();
         if ( hasFlag( 3 ) && target.hasStatus( 26 ) ) {
            result /= 2;
         }

         if ( sameRootItem( action, owner.element ) ) {
            result = result * 125 / 100;
         }

         if ( canApplyDefense() ) {
            result = Util.percentOf( result, owner.computeDamageRangeFor( target.kind )[0] );
         }

         if ( canApplyBoost() ) {
            result = BattleController.scaleByOwnerAndBehavior( BattleController
                  .scaleByOwner( result * ( MapData.getLayerValueH( owner.isPlayerSide ? 0 : 1, owner.kind, target.kind ) + 100 ) / 100, owner ), owner, this );
         }

         // At the reinserted owner slot the held damage replaces everything computed above.
         if ( isCurrentIndex() ) {
            result = applyStatBonus( Util.randomPercent( accumulated, 100, 100 ) );
         }

         target = saved;
      }

      return result;
   }

   /**
    * Called from prepareTurn only when owner.tryUseCommand succeeded.
    */
   protected void onBegin() {
   }

   /**
    * Phase 3 makes the target the active card only after damage above zero.
    */
   protected final void setHasDamage( int value ) {
      hasDamage = value > 0;
   }

   protected int adjustBonus( int value ) {
      return hasFlag( 4 ) ? value + 2000 : value;
   }

   protected final void updatePriority() {
      priority = ActionRuleEngine.evaluate( owner, this );
   }

   /**
    * True when the item index and the actor's kind form one of the 21 listed pairs.
    */
   protected final boolean isSpecialMatch( BattleActor actor ) {
      int[][] table = {
            {
                  72, 0
            }, {
                  73, 1
            }, {
                  74, 2
            }, {
                  75, 3
            }, {
                  76, 4
            }, {
                  77, 5
            }, {
                  78, 6
            }, {
                  79, 7
            }, {
                  80, 8
            }, {
                  81, 9
            }, {
                  141, 0
            }, {
                  142, 1
            }, {
                  143, 2
            }, {
                  144, 3
            }, {
                  145, 4
            }, {
                  146, 5
            }, {
                  147, 6
            }, {
                  148, 7
            }, {
                  149, 8
            }, {
                  150, 9
            }, {
                  98, 7
            }
      };

      for ( int i = 0; i < 21; ++i ) {
         if ( getIndex() == table[i][0] && actor.kind == table[i][1] ) {
            return true;
         }
      }

      return false;
   }

   protected final void clearQueue() {
      for ( int i = 0; i < commandQueue.length; ++i ) {
         commandQueue[i] = null;
      }

   }

   protected final boolean isFlagSet( int bit ) {
      return ( flagMask & 1 << bit ) != 0;
   }

   /**
    * A target that already has the status is given it again on a passed roll, with result 17. On a
    * failed roll the result is 28 for status 3 and 20 otherwise. For a new status, the result is
    * 16 on a passed roll, but stays 17 for status 1 when the target has status 2. It is 20 on a
    * failed roll, and -1 when the status is blocked.
    */
   protected final int tryApplyStatus( int status ) {
      int result = 17;
      int weight = computeHitRate();
      boolean ok = true;
      if ( target.hasStatus( status ) ) {
         if ( Util.rollPercent( weight ) ) {
            target.setStatus( status );
         } else if ( status == 3 ) {
            result = 28;
         } else {
            result = 20;
         }

         return result;
      } else {
         int[] statuses = {
               5, 4, 6, 3
         };
         // For statuses 3, 4 and 6, any status listed before the new one in {5, 4, 6, 3} blocks
         // it. Applying 6 to a target with 4 is blocked at the second entry, while applying 4 to a
         // target with 6 stops at its own entry and goes ahead. Status 5 is never checked here.
         switch ( status ) {
            case 3:
            case 4:
            case 6:
               int i = 0;

               while ( true ) {
                  if ( i >= 4 ) {
                     break;
                  }

                  if ( statuses[i] == status ) {
                     break;
                  }

                  if ( target.hasStatus( statuses[i] ) ) {
                     ok = false;
                     break;
                  }

                  ++i;
               }
         }

         if ( !ok ) {
            if ( !hasFlag( 0 ) ) {
               BattleController.getDialog().setPage( 123 );
            }

            return -1;
         } else {
            if ( Util.rollPercent( weight ) ) {
               if ( status != 1 || !target.hasStatus( 2 ) ) {
                  result = 16;
               }

               target.setStatus( status );
               if ( status == 21 ) {
                  target.isCharging = true;
               }

               if ( status == 9 ) {
                  target.clearStatus( 42 );
               }

               if ( getIndex() == 123 ) {
                  target.setStatus( 11 );
                  // Item 123 also cuts the target's attack to 1, so an effective attack of 40
                  // changes by -39.
                  target.changeAttack( -( target.getEffectiveAttack() - 1 ) );
               }

               return result;
            } else {
               return 20;
            }
         }
      }
   }

   /**
    * typeA picks the targets: 0 the owner, 1 the special pick, 2 and 4 a unit chosen by
    * CardSelector, 3 the back row, 5 the front row, and 6 both rows. Any other value leaves the
    * queue empty.
    */
   protected void buildTargetsA() {
      UnitGroup front = owner.frontRow;
      UnitGroup back = owner.backRow;
      clearQueue();
      switch ( typeA ) {
         case 0:
            addCommand( owner );
            break;
         case 1:
            addCommand( pickSpecialTarget() );
            break;
         case 2:
            addCommand( CardSelector.selectFor( owner ) );
            break;
         case 3:
            addAllCommands( back );
            break;
         case 4:
            addCommand( CardSelector.selectFor( owner ) );
            break;
         case 5:
            addAllCommands( front );
            break;
         case 6:
            addAllCommands( front );
            addAllCommands( back );
      }

   }

   /**
    * Types 1 and 2 reuse the first target of owner.commands[0]. That target is read before
    * clearQueue because, when this behavior is that command, clearing would wipe it. Type 4
    * targets the owner.
    */
   protected void buildTargetsB() {
      UnitGroup front = owner.frontRow;
      UnitGroup back = owner.backRow;
      BattleActor first = owner.commands[0].commandQueue[0];
      clearQueue();
      switch ( typeA ) {
         case 0:
            addCommand( owner );
            break;
         case 1:
            addCommand( first );
            break;
         case 2:
            addCommand( first );
            break;
         case 3:
            addAllCommands( back );
            break;
         case 4:
            addCommand( owner );
            break;
         case 5:
            addAllCommands( front );
            break;
         case 6:
            addAllCommands( front );
            addAllCommands( back );
      }

   }

   protected final void adjustRange( int amount ) {
      rangeMin = Util.percentOf( rangeMin, amount );
      rangeMax = Util.percentOf( rangeMax, amount );
      baseOffset = Util.percentOf( baseOffset, amount );
   }

   /**
    * Same as buildTargetsA except that type 2 passes this behavior to CardSelector.selectWith and
    * type 4 targets the owner.
    */
   protected void buildTargetsC() {
      UnitGroup front = owner.frontRow;
      UnitGroup back = owner.backRow;
      clearQueue();
      switch ( typeA ) {
         case 0:
            addCommand( owner );
            break;
         case 1:
            addCommand( pickSpecialTarget() );
            break;
         case 2:
            addCommand( CardSelector.selectWith( owner, this ) );
            break;
         case 3:
            addAllCommands( back );
            break;
         case 4:
            addCommand( owner );
            break;
         case 5:
            addAllCommands( front );
            break;
         case 6:
            addAllCommands( front );
            addAllCommands( back );
      }

   }

   /**
    * Advances the cursor past dead actors. It stops on a null entry and returns null, and at the
    * last slot it returns null without moving, so the cursor never goes past seven.
    */
   protected BattleActor nextCommand() {
      BattleActor a;
      do {
         a = null;
         if ( queueCursor >= commandQueue.length - 1 ) {
            return a;
         }

         ++queueCursor;
         a = commandQueue[queueCursor];
      } while ( a != null && isUnavailable( a ) );

      return a;
   }

   /**
    * Sets up the first target, then chooses the opening messages. A forced action starts at phase
    * 3. Status 21 queues kind-6 messages and goes to phase 2, where that kind triggers the
    * self-hit. A matching special status queues a kind-0 message and ends at phase 5. The other
    * paths leave phase 0 so runStep shows the normal opening.
    */
   protected void prepareTurn() {
      phase = 0;
      resetFlags();
      BattleController.getDialog();
      BattleMessage.clearLines();
      target = firstCommand();
      actCount = 0;
      followUpPending = false;
      targetIndex = -1;
      savedTarget = null;
      setTargetActor( currentCommand() );
      // Items 94, 157, 96 and 97, and index -1, keep a dead first target, since tryForcedAction
      // handles that case.
      if ( isUnavailable( target ) ) {
         if ( getIndex() != 94 && getIndex() != 157 && getIndex() != 96 && getIndex() != 97 && getIndex() != -1 ) {
            setTargetActor( nextCommand() );
         }
      }

      String name = owner.name;
      BattleController.getDialog().executor = name;
      String commandName = owner.currentCommand.name;
      BattleController.getDialog().ability = commandName;
      if ( forceNext ) {
         tryForcedAction();
         phase = 3;
      } else {
         boolean skip = false;
         if ( owner.hasStatus( 21 ) ) {
            skip = true;
            if ( owner.isCharging ) {
               queueAction( -1, 0 );
            } else if ( owner.hasStatus( 4 ) ) {
               queueAction( 18, 6 );
               queueAction( 157, 6 );
            } else {
               if ( getIndex() < 0 ) {
                  queueAction( 35, 6 );
                  queueAction( 34, 6 );
               }

               queueAction( 31, 6 );
            }
         }

         if ( !skip ) {
            int[][] specialStatuses = {
                  {
                        5, 20
                  }, {
                        3, 16
                  }, {
                        17, 22
                  }, {
                        18, 23
                  }, {
                        19, 24
                  }, {
                        20, 25
                  }, {
                        44, 26
                  }, {
                        45, 104
                  }
            };
            boolean found = false;

            for ( int i = 0; i < 8; ++i ) {
               if ( owner.hasStatus( specialStatuses[i][0] ) ) {
                  queueAction( specialStatuses[i][1], 0 );
                  found = true;
                  break;
               }
            }

            if ( found ) {
               phase = 5;
            } else {
               boolean done = false;
               // When the current actor runs the same item, message 41 is shown under flag 1 and
               // message 40 otherwise.
               if ( BattleActor.getCurrentActor() != null && BattleActor.getCurrentActor().getIndex() == getIndex() ) {
                  done = true;
                  int[][] followUpStatuses = {
                        {
                              1, 41
                        }, {
                              -1, 40
                        }
                  };

                  for ( int j = 0; j < 2; ++j ) {
                     int status = followUpStatuses[j][0];
                     if ( status == -1 || hasFlag( status ) ) {
                        queueAction( followUpStatuses[j][1], 0 );
                        break;
                     }
                  }
               }

               if ( !done ) {
                  int[][] statuses = {
                        {
                              8, 1, 42
                        }, {
                              15, 1, 43
                        }, {
                              9, 3, 44
                        }, {
                              10, 2, 45
                        }
                  };
                  boolean queued = false;

                  for ( int k = 0; k < 4; ++k ) {
                     int status = statuses[k][0];
                     // This row reads commandSet.isReadyFlags[1] instead of a status. tryResetMods clears
                     // that flag for both rows.
                     if ( status == 15 ) {
                        if ( owner.commandSet.isReadyFlags[1] ) {
                           if ( hasFlag( statuses[k][1] ) ) {
                              queueAction( statuses[k][2], 0 );
                              queued = true;
                              break;
                           }
                        }
                     } else if ( owner.hasStatus( statuses[k][0] ) && hasFlag( statuses[k][1] ) ) {
                        // Items 138 and 120 show message 47 in place of the row's own message.
                        if ( getIndex() != 138 && getIndex() != 120 ) {
                           queueAction( statuses[k][2], 0 );
                        } else {
                           queueAction( 47, 0 );
                        }

                        queued = true;
                        break;
                     }
                  }

                  if ( !queued ) {
                     // Item 140 with status 43 and item 91 with status 32 skip both the command
                     // attempt and the base message.
                     if ( !( getIndex() == 140 && owner.hasStatus( 43 ) || getIndex() == 91 && owner.hasStatus( 32 ) ) ) {
                        if ( owner.tryUseCommand( this, owner.isPlayerSide ? 0 : 1 ) ) {
                           skipFlag = true;
                           done = true;
                        } else {
                           int[][] baseStatuses = {
                                 {
                                       1, 37
                                 }, {
                                       3, 38
                                 }, {
                                       2, 39
                                 }, {
                                       -1, 36
                                 }
                           };

                           // The first of flags 1, 3 and 2 that is set chooses messages 37, 38 or
                           // 39; the -1 row makes 36 the default.
                           for ( int m = 0; m < 4; ++m ) {
                              int status = baseStatuses[m][0];
                              if ( status == -1 || hasFlag( status ) ) {
                                 queueAction( baseStatuses[m][1], 0 );
                                 break;
                              }
                           }
                        }
                     }

                     if ( done ) {
                        onBegin();
                     }
                  }
               }
            }
         } else {
            phase = 2;
         }

      }
   }

   /**
    * Does the same target setup as prepareTurn but skips the opening phase 0. It shows
    * pendingRequest when one is set and goes straight to phase 1, or to phase 5 when checkNoTarget
    * finds nothing to act on.
    */
   protected void prepareRetry() {
      phase = 0;
      resetFlags();
      if ( pendingRequest >= 0 ) {
         BattleController.getDialog();
         BattleMessage.clearLines();
      }

      target = firstCommand();
      actCount = 0;
      followUpPending = false;
      targetIndex = -1;
      savedTarget = null;
      setTargetActor( currentCommand() );
      if ( isUnavailable( target ) ) {
         if ( getIndex() != 94 && getIndex() != 157 && getIndex() != 96 && getIndex() != 97 && getIndex() != -1 ) {
            setTargetActor( nextCommand() );
         }
      }

      String name = owner.name;
      BattleController.getDialog().executor = name;
      String commandName = owner.currentCommand.name;
      BattleController.getDialog().ability = commandName;
      if ( pendingRequest >= 0 ) {
         BattleMessage.setFast( owner.isPlayerSide );
         int request = pendingRequest;
         BattleController.getDialog().setPage( request );
      }

      if ( checkNoTarget() ) {
         phase = 1;
      } else {
         phase = 5;
      }

   }

   /**
    * Used for the chained behavior in phase 7; unlike prepareRetry, it puts the owner's name in
    * the ability field instead of the command name.
    */
   protected void prepareSkip() {
      phase = 0;
      resetFlags();
      if ( pendingRequest >= 0 ) {
         BattleController.getDialog();
         BattleMessage.clearLines();
      }

      target = firstCommand();
      actCount = 0;
      followUpPending = false;
      targetIndex = -1;
      savedTarget = null;
      setTargetActor( currentCommand() );
      if ( isUnavailable( target ) ) {
         if ( getIndex() != 94 && getIndex() != 157 && getIndex() != 96 && getIndex() != 97 && getIndex() != -1 ) {
            setTargetActor( nextCommand() );
         }
      }

      String name = owner.name;
      BattleController.getDialog().executor = name;
      String commandName = name;
      BattleController.getDialog().ability = commandName;
      if ( pendingRequest >= 0 ) {
         BattleMessage.setFast( owner.isPlayerSide );
         int request = pendingRequest;
         BattleController.getDialog().setPage( request );
      }

      if ( checkNoTarget() ) {
         phase = 1;
      } else {
         phase = 5;
      }

   }

   // Advances the action by one step; returns true once the whole action has finished.
   protected final boolean runStep() {
      int next = -1;
      boolean result = false;
      if ( queueIndex < queueCount ) {
         // queued messages are shown first; a message of a stop kind ends the action afterwards
         int value = queuedValues[queueIndex];
         BattleController.getDialog().setPage( value );

         for ( int i = 0; i < stopCodes.length; ++i ) {
            if ( queuedKinds[queueIndex] == stopCodes[i] ) {
               phase = 5;
               break;
            }
         }

         ++queueIndex;
      } else {
         // Phases: 0 opening message, 1 sound and effect, 2 reactions for the current target, 3
         // result message, 4 moving to the next target, 5 normal end, 6 forced end, 7 and 8 the
         // chained behavior.
         switch ( phase ) {
            case 0: {
               int code;
               switch ( getIndex() ) {
                  // Item 91 without status 32 drops its target, so checkNoTarget queues nothing
                  // and the action ends at phase 5 after the key-0 message.
                  case 91:
                     if ( !owner.hasStatus( 32 ) ) {
                        code = getActionCode( 0, owner.isPlayerSide );
                        target = null;
                        break;
                     }

                     code = getActionCode( 1, owner.isPlayerSide );
                     break;
                  case 98:
                     // Key 27 applies when the target's front row has more than one active unit,
                     // and key 2 otherwise.
                     code = target.frontRow.countActive() > 1 ? getActionCode( 27, owner.isPlayerSide ) : getActionCode( 2, owner.isPlayerSide );
                     break;
                  case 140:
                     code = !owner.hasStatus( 43 ) ? getActionCode( 0, owner.isPlayerSide ) : getActionCode( 1, owner.isPlayerSide );
                     break;
                  default:
                     code = getActionCode( 2, owner.isPlayerSide );
                     break;
               }

               // While interrupted, no opening message is shown, but the target check still picks
               // the next phase.
               if ( BattleController.interrupted ) {
                  next = checkNoTarget() ? 1 : 5;
               } else {
                  BattleMessage.setFast( owner.isPlayerSide );
                  BattleController.getDialog().setPage( code );
                  if ( checkNoTarget() ) {
                     next = 1;
                  } else {
                     next = 5;
                  }
               }
               break;
            }
            case 1: {
               if ( !BattleController.interrupted ) {
                  int action = getIndex();
                  boolean started;
                  if ( action < 0 ) {
                     started = false;
                  } else if ( action == lastSeAction ) {
                     started = false;
                  } else {
                     for ( int i = 0; i < 4; ++i ) {
                        if ( seIds[i] != -1 ) {
                           ActorRegistry.stopChannels();
                           seIds[i] = -1;
                        }
                     }

                     started = false;

                     for ( int i = 0; i < 4; ++i ) {
                        if ( seTable[action][i] != -1 ) {
                           ActorRegistry.startChannel();
                           seIds[i] = seTable[action][i];
                           started = true;
                        }
                     }

                     lastSeAction = action;
                  }

                  if ( !started ) {
                     int se = getIndex();
                     if ( se == 140 && !owner.hasStatus( 43 ) ) {
                        se = -1;
                     }

                     if ( isImmuneStatus() ) {
                        se = -1;
                     }

                     if ( se != -1 && seTable[se][0] != -1 ) {
                        ActorRegistry.selectChannel( seTable[se][0] );
                        BattleController.setDelay( ActorRegistry.getChannelLevel( seTable[se][0] ) * 100 / 1024 / 67 );
                     }

                     // The effect starts 400 to the left of defaultRange. The default range of 400
                     // gives mode 0, and a target at gridX 100 gives 180 - 400 = -220.
                     if ( isImmuneStatus() ) {
                        effect = new EffectManager( getIndex() );
                        int range = defaultRange();
                        effect.mode = range - 400;
                        effect.timer = 0;
                        EffectManager.effectHeader.setPosition( effect.mode, effect.timer );
                        BattleController.setOverlay( effect );
                        BattleController.endOverlay();
                     }

                     next = 2;
                  }
               } else {
                  next = 2;
               }
               break;
            }
            case 2: {
               if ( target != null ) {
                  String name = target.name;
                  BattleController.getDialog().target = name;
               }

               pendingActor = null;
               // A kind-6 message came from prepareTurn's status-21 branch. The status is cleared
               // and the target list emptied. Then either message 119 is shown, or the owner hurts
               // itself, depending on its statuses, the item index and GameHelper.isFileReady.
               if ( isFlagSet( 6 ) ) {
                  owner.clearStatus( 21 );
                  clearQueue();
                  if ( !owner.hasStatus( 4 ) && !owner.hasStatus( 3 ) && !owner.hasStatus( 5 ) && getIndex() >= 0 && !GameHelper.isFileReady() ) {
                     queueAction( 119, 0 );
                  } else {
                     // The self-hit is random between maxHp/20 and maxHp/10 plus that. maxHp 200
                     // gives 10 to 30, and maxHp 15 gives 0 to 1, where 0 is raised to 1.
                     int low = owner.maxHp / 20;
                     int amount = Util.randomRange( low, owner.maxHp / 10 + low );
                     if ( amount <= 0 ) {
                        amount = 1;
                     }

                     owner.damage( amount );
                     setCurrentTarget( amount );
                     setTargetActor( owner );
                     BattleController.setActiveCard( owner );
                     if ( owner.isPlayerSide ) {
                        queueAction( 33, 1 );
                     } else {
                        queueAction( 32, 1 );
                     }
                  }

                  next = 3;
               } else {
                  // Messages and kinds from the previous target are dropped, so every check below
                  // sees only what this target queued.
                  resetFlags();
                  if ( tryForcedAction() ) {
                     next = 4;
                  } else {
                     // A stanced action gets no reactions at all and goes straight to the result.
                     if ( !isStanced() ) {
                        int[][] table3 = new int[][] {
                           {
                                 42, 3, 113, 166
                           }
                        };
                        boolean handled;
                        if ( hasFlag( table3[0][1] ) && getIndex() != 138 && getIndex() != 120 ) {
                           if ( followUpPending ) {
                              queueAction( table3[0][3], 3 );
                              String name2 = followUp.name;
                              BattleController.getDialog().interrupter = name2;
                              handled = true;
                           } else {
                              if ( followUp == null ) {
                                 // The candidates come from the target's own front row, and the
                                 // target itself is not excluded.
                                 UnitGroup allies = target.frontRow;
                                 Vector<BattleActor> vector = new Vector<>( allies.count );

                                 for ( int i2 = 0; i2 < allies.count; i2++ ) {
                                    BattleActor actor = target.frontRow.getUnit( i2 );
                                    if ( actor.hasStatus( table3[0][0] ) && !actor.hasMoveStatus() ) {
                                       vector.addElement( actor );
                                    }
                                 }

                                 if ( !vector.isEmpty() ) {
                                    followUp = vector.elementAt( Util.randomRange( 0, vector.size() - 1 ) );
                                 }
                              }

                              if ( followUp != null ) {
                                 queueAction( table3[0][2], 3 );
                                 setTargetActor( followUp );
                                 handled = true;
                              } else {
                                 handled = false;
                              }
                           }
                        } else {
                           handled = false;
                        }

                        if ( !handled && !tryPartnerAction() ) {
                           boolean retargeted;
                           // At the reinserted owner slot, the saved target is named as the one
                           // acting and message 164 plays; actCount is lowered so this extra pass
                           // does not count as a result.
                           if ( hasSavedTarget() && isCurrentIndex() ) {
                              String name4 = savedTarget.name;
                              BattleController.getDialog().executor = name4;
                              queueAction( 164, 3 );
                              savedTarget = null;
                              --actCount;
                              retargeted = true;
                           } else {
                              if ( target.hasStatus( 39 ) && hasFlag( 8 ) ) {
                                 // the owner is queued again so the held damage comes back later
                                 if ( getIndex() != 94 && getIndex() != 157 && getIndex() != 96 && getIndex() != 97 ) {
                                    targetIndex = queueCursor + 1;
                                    insertCommand( owner, targetIndex );
                                 } else {
                                    targetIndex = queueCursor + 2;
                                    insertCommand( owner, targetIndex );
                                 }

                                 savedTarget = target;
                                 accumulated = 0;
                              }

                              retargeted = false;
                           }

                           // The checks are evaluated left to right: when tryRandomAlly did
                           // nothing and tryProtect moved the hit to an ally, a partner reaction
                           // of the new target is tried.
                           if ( !retargeted && !tryRandomAlly() && tryProtect() ) {
                              tryPartnerAction();
                           }
                        }

                        // Each check runs only if every earlier one returned false, so the first
                        // reaction that queues a message stops the rest; the reinserted owner slot
                        // also stops before tryCounter.
                        if ( !trySkillAction() && !tryResetMods() && !tryFollowUp() && !tryEscapeRoll() && !tryHealSelf() && !isCurrentIndex() && !tryCounter() ) {
                           int[] rollIds = new int[] {
                                 108, 109
                           };
                           if ( hasFlag( 11 ) ) {
                              // The roll covers 0 to 1000, so tier 3 succeeds on rolls below 20,
                              // which is 20 of 1001 values, and tier 0 never succeeds.
                              int roll = Util.randomRange( 0, 1000 );
                              int tier = owner.getTier();
                              if ( new int[] {
                                 0, 5, 10, 20
                              }[tier] > roll ) {
                                 queueAction( owner.isPlayerSide ? rollIds[0] : rollIds[1], 2 );
                              }
                           }
                        }
                     }

                     // When the partner reaction's actor is still the current target, the result
                     // phase is skipped.
                     if ( pendingActor != null && pendingActor == target ) {
                        next = 4;
                     } else {
                        next = 3;
                     }
                  }
               }
               break;
            }
            case 3: {
               // A kind-1 reaction already stands in for the result, so none is shown, but
               // actCount still goes up.
               if ( !isFlagSet( 1 ) ) {
                  int chosen = chooseAction();
                  int action = getActionCode( chosen, owner.isPlayerSide );
                  // A key of 17 with no code of its own falls back to the code for key 16.
                  if ( chosen == 17 && action < 0 ) {
                     action = getActionCode( 16, owner.isPlayerSide );
                  }

                  lastResult = chosen;
                  if ( target.hasStatus( 41 ) || target.hasStatus( 40 ) ) {
                     String name3 = target.name;
                     BattleController.getDialog().target = name3;
                  }

                  BattleController.getDialog().setPage( action );
                  if ( hasDamage ) {
                     BattleController.setActiveCard( target );
                     hasDamage = false;
                  }
               }

               ++actCount;
               next = 4;
               break;
            }
            case 4: {
               if ( forceNext ) {
                  tryDeathHandling();
               } else {
                  if ( getIndex() != 89 && owner.hasStatus( 31 ) ) {
                     owner.clearStatus( 31 );
                  }

                  // Item 0 always tries the counter move; other items try it only when the target
                  // did not die.
                  if ( !tryDeathHandling() || getIndex() == 0 ) {
                     tryCounterMove();
                  }

                  queueAfterEffect();
               }

               // The follow-up ally is dropped once it has a move status. When the targets run
               // out, the first time appends the owner's front row for a follow-up pass, and the
               // second time ends that pass.
               if ( followUp != null ) {
                  if ( followUp.hasMoveStatus() ) {
                     followUp = null;
                  } else if ( followUpPending ) {
                     if ( hasNextCommand() ) {
                        followUp = null;
                        followUpPending = false;
                     }
                  } else if ( hasNextCommand() ) {
                     addAllCommands( owner.frontRow );
                     followUpPending = true;
                  }
               }

               if ( isCurrentIndex() ) {
                  targetIndex = -1;
                  accumulated = 0;
               }

               target = nextCommand();
               // After stepping onto the reinserted owner slot, that slot is skipped when no
               // damage is held or the saved target has a move status; a move status also clears
               // the held damage.
               if ( savedTarget != null && isCurrentIndex() ) {
                  if ( getIndex() == 91 && owner.hasStatus( 32 ) ) {
                     owner.clearStatus( 32 );
                     skipFlag = false;
                  }

                  if ( savedTarget.hasMoveStatus() || accumulated == 0 ) {
                     if ( savedTarget.hasMoveStatus() ) {
                        targetIndex = -1;
                        accumulated = 0;
                     }

                     target = nextCommand();
                     savedTarget = null;
                  }
               }

               if ( isFlagSet( 6 ) ) {
                  target = null;
               } else if ( ( getIndex() == 66 || getIndex() == 67 ) && target == null && actCount > 0 ) {
                  queueAction( 152, 5 );
               }

               // The loop continues while a target remains and the owner is alive, a follow-up
               // pass is running, or resultFlags bit 0 is set. The chain runs only when no kind-1
               // message is queued and both the owner and the first queued target are alive.
               if ( target != null && ( owner.isAlive() || followUpPending || ( resultFlags & 1 ) != 0 ) ) {
                  next = 2;
               } else if ( chainBehavior != null ) {
                  BattleActor candidate = commandQueue[0];
                  if ( !isFlagSet( 1 ) && candidate != null && owner.isAlive() && candidate.isAlive() ) {
                     next = 7;
                  } else {
                     chainBehavior = null;
                     next = 5;
                  }
               } else {
                  chainBehavior = null;
                  next = 5;
               }

               if ( forceNext ) {
                  forceNext = false;
                  next = 6;
               }
               break;
            }
            case 5: {
               if ( getIndex() != 120 && owner.hasStatus( 34 ) ) {
                  owner.clearStatus( 34 );
               }

               // Item 91 toggles status 32: it is cleared if present, and otherwise set when
               // tryUseCommand succeeded this turn.
               if ( getIndex() == 91 ) {
                  if ( owner.hasStatus( 32 ) ) {
                     owner.clearStatus( 32 );
                  } else if ( skipFlag ) {
                     owner.setStatus( 32 );
                  }
               }

               BattleController.clearActiveCard();
               // While advanceTurn returns true, the phase stays at 5 and the same step repeats.
               if ( !BattleController.advanceTurn() ) {
                  // Status 35 gives a second turn: with flag 16, a fresh command is selected and
                  // prepared without finishing. Without it, the statuses are cleared and the
                  // action ends on the next step, because status 35 is gone by then.
                  if ( owner.hasStatus( 35 ) && getIndex() != 121 ) {
                     owner.clearStatus( 35 );
                     if ( hasFlag( 16 ) ) {
                        clearCommands();
                        owner.refreshCommand();
                        owner.selectCommand();
                        prepareTurn();
                     } else {
                        clearStatusFlags();
                     }
                  } else {
                     clearStatusFlags();
                     result = true;
                  }
               }
               break;
            }
            case 6: {
               BattleController.clearActiveCard();
               if ( !BattleController.advanceTurn() ) {
                  result = true;
               }
               break;
            }
            case 7: {
               if ( chainBehavior != null ) {
                  // The chained behavior aims at the first target of owner.commands[0] and is
                  // prepared without its opening message.
                  chainBehavior.buildTargetsB();
                  chainBehavior.prepareSkip();
               }

               next = 8;
               break;
            }
            case 8: {
               if ( chainBehavior == null || chainBehavior.runStep() ) {
                  chainBehavior = null;
                  next = 5;
               }
               break;
            }
            default:
               result = true;
               break;
         }

         if ( next >= 0 ) {
            phase = next;
         }
      }

      // A finished action leaves resultFlags at zero for the next one.
      if ( result ) {
         resultFlags = 0;
      }

      return result;
   }

   /**
    * The base behavior always returns key 0; subclasses return the result key that getActionCode
    * turns into a message.
    */
   protected int chooseAction() {
      return 0;
   }

   /**
    * Rolls in the item's range and rerolls from the owner's attack when a kind-2 message is
    * queued. It then runs the same chain of scaling steps as computeDamage, applies the damage,
    * and returns 16 when the damage is above zero and 20 otherwise.
    */
   protected final int performAttack() {
      int action = getIndex();
      resetRange();
      int rolled = Util.randomRange( rangeMin, rangeMax );
      int hitRate = computeHitRate();
      if ( isFlagSet( 2 ) ) {
         setRangeFromAttack();
         rolled = Util.randomRange( rangeMin, rangeMax );
      }

      int damage = applyStatBonus( applyItemBonus( rolled, true ) );
      // typeC from 0 to 3 makes the hit all or nothing on the hit-rate roll; any other typeC
      // scales the damage by the rate.
      if ( typeC >= 0 && typeC < 4 ) {
         if ( !Util.rollPercent( hitRate ) ) {
            damage = 0;
         }
      } else {
         damage = Util.percentOf( damage, hitRate );
      }

      if ( hasFlag( 3 ) ) {
         if ( target.hasStatus( 26 ) ) {
            damage /= 2;
         }
      }

      if ( sameRootItem( action, owner.element ) ) {
         damage = damage * 125 / 100;
      }

      if ( canApplyDefense() ) {
         damage = Util.percentOf( damage, owner.computeDamageRangeFor( target.kind )[0] );
      }

      if ( canApplyBoost() ) {
         damage = damage * ( MapData.getLayerValueH( owner.isPlayerSide ? 0 : 1, owner.kind, target.kind ) + 100 ) / 100;
         damage = BattleController.scaleByOwner( damage, owner );
         damage = BattleController.scaleByOwnerAndBehavior( damage, owner, this );
      }

      if ( isCurrentIndex() ) {
         damage = applyStatBonus( Util.randomPercent( accumulated, 100, 100 ) );
      }

      target.damage( damage );
      setCurrentTarget( damage );
      // While a saved target exists, the damage dealt is held, at least 1, to be released at the
      // reinserted owner slot.
      if ( hasSavedTarget() && !isStanced() ) {
         accumulated = damage;
         if ( accumulated <= 0 ) {
            accumulated = 1;
         }
      }

      setHasDamage( damage );
      return damage > 0 ? 16 : 20;
   }

   protected final int performHeal() {
      resetRange();
      int rolled = Util.randomRange( rangeMin, rangeMax );
      int result;
      // Heals a living target by a roll in the range and returns 16, or returns 20 for a dead
      // target without healing.
      if ( target.isAlive() ) {
         target.heal( rolled );
         setCurrentTarget( rolled );
         result = 16;
      } else {
         result = 20;
      }

      return result;
   }

   protected final int performStatusRoll() {
      return tryApplyStatus( badStatusFlags[getIndex()] );
   }

   /**
    * Only items 94, 157, 96 and 97 aimed at a dead or missing target use this. The kind-1 message
    * of -1 stands in for the result, and the step still counts in actCount.
    */
   protected boolean tryForcedAction() {
      if ( getIndex() != 94 && getIndex() != 157 && getIndex() != 96 && getIndex() != 97 || !isUnavailable( target ) ) {
         return false;
      }

      queueAction( -1, 1 );
      ++actCount;
      return true;
   }

   public final int computeHitRate() {
      int rate = 100;
      if ( specialAttack ) {
         return 100;
      } else {
         int[][] bias = {
               {
                     -401, -300
               }, {
                     -221, -250
               }, {
                     -181, -200
               }, {
                     -141, -150
               }, {
                     -101, -100
               }, {
                     -61, -50
               }, {
                     -21, -25
               }, {
                     20, 0
               }, {
                     60, 50
               }, {
                     100, 100
               }, {
                     140, 200
               }, {
                     180, 300
               }, {
                     220, 400
               }, {
                     400, 500
               }, {
                     999, 600
               }, {
                     9999, 600
               }
         };
         // The starting rate comes from defAdjTable, with row typeC and column equal to the
         // target's resistance to typeB. Under flag 1, status 27 lowers the percent by 20 and
         // status 14 raises it by 20.
         byte slot = typeC;
         int m = target.getResistance( typeB );
         int diff = owner.level - target.level;
         if ( slot >= 0 && m >= 0 ) {
            if ( hasFlag( 1 ) ) {
               if ( target.hasStatus( 27 ) ) {
                  rate = Util.percentOf( 100, defAdjTable[slot][m] - 20 );
               } else if ( target.hasStatus( 14 ) ) {
                  rate = Util.percentOf( 100, defAdjTable[slot][m] + 20 );
               } else {
                  rate = Util.percentOf( 100, defAdjTable[slot][m] );
               }
            } else {
               rate = Util.percentOf( 100, defAdjTable[slot][m] );
            }
         }

         boolean inSlotRange = typeC >= 0 && typeC < 4 ? true : false;
         if ( !inSlotRange && hasFlag( 1 ) ) {
            if ( slot >= 0 ) {
               // level difference shifts the rate by the first matching bias step
               for ( int i = 0; i < 16; ++i ) {
                  // The first row whose threshold is at least the level difference is used. A
                  // difference of -30 matches the -21 row, so a rate of 100 becomes (1000 - 25) /
                  // 10 = 97. A difference of 0 matches the 20 row and adds nothing. A difference
                  // above 9999 matches no row.
                  if ( diff <= bias[i][0] ) {
                     rate = ( rate * 10 + bias[i][1] ) / 10;
                     if ( rate < 0 ) {
                        rate = 0;
                     }
                     break;
                  }
               }
            }
         }

         // The owner's pair then scales the rate: pair[1] is added, the sum is taken at the
         // pair[0] percent, and the layer value for this item is added.
         int[] pair = owner.computeDamageRange( this );
         rate = Util.percentOf( rate + pair[1], pair[0] )
               + MapData.getLayerValueF( owner.isPlayerSide ? 0 : 1, owner.kind, getIndex() );
         return rate;
      }
   }

   /**
    * A targetIndex of -1 never matches, because the cursor stays between 0 and 7.
    */
   public final boolean isCurrentIndex() {
      return targetIndex == queueCursor;
   }

   /**
    * typeA values 0, 1, 2 and 4 place the effect at the target's gridX plus 80, except for items
    * 66 and 67; everything else uses 400.
    */
   protected int defaultRange() {
      int result = 400;
      switch ( typeA ) {
         case 0:
         case 1:
         case 2:
         case 4:
            if ( getIndex() != 66 && getIndex() != 67 ) {
               result = target.gridX + 80;
            }
            break;
         default:
            break;
      }

      return result;
   }

   protected void resetRange() {
      rangeMin = valueA;
      rangeMax = valueB;
   }
}
