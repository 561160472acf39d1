import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends Canvas
  implements Runnable
{
  // Shared game data tables (shop items, prices, refine costs and rates)
  GameData tables;
  public PlayerState player = new PlayerState();
  int one = 1;
  int zero = 0;
  Image[] iconImages = new Image[30];
  Image[] gnumImages = new Image[11];
  Image[] buttonImages2 = new Image[4];
  Image[] digitImages = new Image[6];
  Image[] bigImages = new Image[54];
  Image[] effectImages3 = new Image[20];
  int frameDelay = 2000;
  int cursorIndex;
  int centerX = screenHeight2 / 2;
  int pendingAction;
  int specialSlotIndex;
  int minCount = 1;
  int[] damageBuffer = new int[4];
  int[] itemBuffer = new int[8];
  int bonusValue;
  int[][] board = new int[10][15];
  int menuValue;
  int branchIndex;
  int busyTimer;
  int subState;
  int confirmChoice;
  int startFlag;
  int flagB;
  int chapter;
  int needsConfirm;
  int keyCode;
  int drawMode = this.zero;
  int deathTimer;
  int actionLock;
  int slotIndex;
  int equipSlot;
  int phase;
  int phaseParam;
  int direction = 2;
  int moveDirection = 0;
  int counter;
  static final int PAGE_END = 585;
  static final int PAGE_LIMIT = 599;
  /**
   * Sized PAGE_LIMIT + 2 = 601 entries. flags[6] caps purchases at 20. Twenty inventory records of
   * 8 ints start at 7 (7..166), with field 0 the item id (-1 when empty) and field 1 the refine
   * level. Material counts start at 167 + slot. Bonus item counts are at 183 + bonusType. Nine
   * equipment records of 8 ints start at 187 (187..258).
   */
  int[] flags = new int[PAGE_LIMIT + 2];
  int nextScene = -1;
  int cost;
  int auxValue;
  int eventStage;
  int stageProgress;
  int arrived;
  int tickValue;
  int dialogIndex2;
  int menuOffset;
  int rowCount;
  int eventId;
  int[] stepDy;
  int shopLevel;
  int cursorIndex2;
  int refineState;
  int refineSource;
  int bonusApplied;
  int bonusType;
  int bonusSelected;
  int cooldown2;
  int tempIndex;
  final int baseLimit;
  int[] stateTable;
  int[][] grid;
  int tickCount;
  
  /**
   * Three-entry vertical menu, subState 0..2. Entry 1 is skipped in both directions while
   * dialogIndex2 is zero.
   */
  void handleCampMenuKey()
  {
    switch (this.keyCode)
    {
    // Each negative code is paired with the Canvas keypad code for the same move: 50, 56, 52, 54
    // and 53 are KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and KEY_NUM5. Input only acts once
    // advanceText() reports 1.
    case -1: 
    case 50: 
      if (advanceText() == this.one)
      {
        // Adding 2 mod 3 steps back one entry: 0 -> 2 -> 1 -> 0.
        this.subState = ((this.subState + 2) % 3);
        if ((this.subState == 1) && (this.dialogIndex2 == this.zero)) {
          this.subState = 0;
        }
      }
      break;
    case -2: 
    case 56: 
      if (advanceText() == this.one) {
        this.subState = (++this.subState % 3);
      }
      if ((this.subState == 1) && (this.dialogIndex2 == this.zero)) {
        this.subState = 2;
      }
      break;
    case -5: 
    case -6: 
    case 53: 
      if (advanceText() == this.one)
      {
        if (this.subState == 0)
        {
          setEvent(1, this.cursorIndex, 137, 2, this.zero);
          setCommandId(31);
          this.subState = 0;
          break;
        }
        if (this.subState == 1)
        {
          if (this.dialogIndex2 == this.one)
          {
            rollRandomEvent();
            setCommandId(30);
          }
        }
        else if (this.subState == 2)
        {
          setCommandId(0);
          this.subState = 2;
        }
      }
      break;
    // '#' (35) leaves for phase 11. phaseParam records the menu it came from: 3 here, 6 in the
    // confirm menu.
    case 35: 
      this.phase = 11;
      this.phaseParam = 3;
      
      setMenuState(7);
      setCommand(0);
      System.out.println("State test *************************** = 30");
      setDelay(10);
      this.actionLock = this.one;
      this.deathTimer = 0;
      break;
    case -7: 
      setCommandId(0);
      this.subState = 2;
    }
  }
  
  /**
   * Two-entry menu, so up and down both just toggle subState between 0 and 1.
   */
  void handleConfirmMenuKey()
  {
    switch (this.keyCode)
    {
    case -1: 
    case 50: 
      if (advanceText() == this.one) {
        this.subState = ((this.subState + 1) % 2);
      }
      break;
    case -2: 
    case 56: 
      if (advanceText() == this.one) {
        this.subState = (++this.subState % 2);
      }
      break;
    case -5: 
    case -6: 
    case 53: 
      if (advanceText() == this.one)
      {
        if (this.subState == 0)
        {
          setCommandId(16);
          System.out.println("State test *************************** = 31");
          setDelay(6);
          this.cursorIndex2 = 0;
        }
        else if (this.subState == 1)
        {
          setCommandId(0);
          this.subState = 5;
        }
      }
      break;
    case 35: 
      this.phase = 11;
      this.phaseParam = 6;
      
      setMenuState(7);
      setCommand(0);
      System.out.println("State test *************************** = 32");
      setDelay(10);
      this.actionLock = this.one;
      this.deathTimer = 0;
      break;
    case -7: 
      setCommandId(0);
      this.subState = 5;
    }
  }
  
  void handleTitlePromptKey()
  {
    switch (this.keyCode)
    {
    case -7: 
    case 50: 
      if (advanceText() == this.one) {
        if ((this.eventId == 219) || (this.eventId == 430))
        {
          setCommandId(0);
          this.branchIndex = 6;
        }
      }
      break;
    case -5: 
    case 53: 
      if ((advanceText() == this.one) && 
        (this.eventId == 432))
      {
        // Confirming on prompt 432 goes back to prompt 430.
        setEvent(1, 1, 430, 5, this.zero);
        this.pendingAction = -1;
      }
      break;
    case -6: 
    case 49: 
      if (advanceText() == this.one) {
        if (this.eventId == 219)
        {
          // While needsConfirm is set, starting a game first shows prompt 430 instead of calling
          // initNewGame.
          if (this.needsConfirm == this.one)
          {
            setEvent(1, 1, 430, 5, this.zero);
            break;
          }
          this.startFlag = this.one;
          this.flagB = this.one;
          
          initNewGame();
          
          this.stageProgress = this.zero;
          this.eventStage = this.zero;
          
          setMenuState(0);
          System.out.println("State test *************************** = 33");
          this.nextScene = 17;
          setState2(9);
          // The record is written last, after initNewGame and the progress resets.
          writeSaveRecord();
        }
        else if (this.eventId == 430)
        {
          setEvent(1, 1, 431, 5, this.zero);
          this.pendingAction = -1;
        }
      }
      break;
    }
  }
  
  /**
   * Six shop items in two rows of three, cursorIndex2 0..5. busyTimer 1 means the purchase dialog
   * (event 220) is open; left and right then set confirmChoice instead of moving.
   */
  void handleShopBuyKey()
  {
    System.out.println("bTempStr=" + this.busyTimer);
    
    switch (this.keyCode)
    {
    case -1: 
      if ((advanceText() == this.one) && (this.busyTimer == this.zero)) {
        // Adding 3 mod 6 switches rows, so up and down do the same thing, for example 1 <-> 4.
        this.cursorIndex2 = ((this.cursorIndex2 + 3) % 6);
      }
      break;
    case 50: 
      if (advanceText() == this.one) {
        if (this.busyTimer == this.zero)
        {
          this.cursorIndex2 = ((this.cursorIndex2 + 3) % 6);
        }
        else if (this.eventId == 220)
        {
          this.busyTimer = this.zero;
          this.pendingAction = -1;
          this.eventId = 209;
        }
      }
      break;
    case -2: 
    case 56: 
      if ((advanceText() == this.one) && (this.busyTimer == this.zero)) {
        this.cursorIndex2 = ((this.cursorIndex2 + 3) % 6);
      }
      break;
    case -4: 
    case 54: 
      if (advanceText() == this.one) {
        if (this.busyTimer == this.one) {
          this.confirmChoice = 1;
        } else {
          this.cursorIndex2 = (++this.cursorIndex2 % 6);
        }
      }
      break;
    case -3: 
    case 52: 
      if (advanceText() == this.one) {
        if (this.busyTimer == this.one) {
          this.confirmChoice = 0;
        } else {
          // Adding 5 mod 6 steps left with wrap: 0 -> 5.
          this.cursorIndex2 = ((this.cursorIndex2 + 5) % 6);
        }
      }
      break;
    case -5: 
    case -6: 
    case 53: 
      if (advanceText() == this.one) {
        if (this.eventId != 220)
        {
          if (this.busyTimer == this.one)
          {
            this.busyTimer = this.zero;
            this.pendingAction = -1;
          }
          else
          {
            setEvent(1, 10, 220, 2, this.zero);
            this.busyTimer = this.one;
          }
        }
      }
      break;
    case 49: 
      if (advanceText() == this.one) {
        if ((this.busyTimer == this.one) && (this.eventId == 220))
        {
          // No purchase once flags[6] reaches 20; event 223 is shown instead.
          if (this.flags[6] < 20)
          {
            if (this.player.funds >= this.cost)
            {
              // Funds are deducted and saveProgress runs before the item is entered.
              this.player.funds -= this.cost;
              
              saveProgress();
              // The table row is (shopLevel - 1) * 6 + cursorIndex2, for example shopLevel 2 with
              // cursor 4 gives row 10. Columns 0..3 of that row become the entry's fields, with
              // bonusValue added to column 3.
              int para1 = (this.shopLevel - 1) * 6 + this.cursorIndex2;
              
              int para3 = this.tables.shopItems[((this.shopLevel - 1) * 6 + this.cursorIndex2)][0];
              
              int para4 = this.tables.shopItems[((this.shopLevel - 1) * 6 + this.cursorIndex2)][1];
              
              int para5 = this.tables.shopItems[((this.shopLevel - 1) * 6 + this.cursorIndex2)][2];
              
              int para6 = this.tables.shopItems[((this.shopLevel - 1) * 6 + this.cursorIndex2)][3] + (
                this.bonusValue != 0 ? this.bonusValue : 0);
              
              setEntryFields(para1, 1, para3, para4, para5, para6, -1, -1);
              
              setEvent(1, 10, 221, 2, this.zero);
            }
            else
            {
              setEvent(1, 10, 222, 2, this.zero);
            }
          }
          else {
            setEvent(1, 10, 223, 2, this.zero);
          }
        }
      }
      break;
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 10, 224, 2, this.one);
        setCommandId(2);
        System.out.println("State test *************************** = 34");
        setStage(6);
        
        this.subState = 0;
        writeSaveRecord();
      }
      break;
    }
  }
  
  /**
   * Twenty slots in rows of 5, slotIndex 0..19. pendingAction is set to -1 exactly when the cursor
   * crosses between slots 0..9 and 10..19, for example up from 2 gives 17 and down from 7 gives
   * 12.
   */
  void handleShopSellKey()
  {
    switch (this.keyCode)
    {
    case -1: 
      if ((advanceText() == this.one) && (this.busyTimer == this.zero))
      {
        // Adding 15 mod 20 moves one row up with wrap.
        this.slotIndex = ((this.slotIndex + 15) % 20);
        if (((this.slotIndex >= 5) && (this.slotIndex <= 9)) || (
          (this.slotIndex >= 15) && (this.slotIndex <= 19))) {
          this.pendingAction = -1;
        }
      }
      break;
    case 50: 
      if (advanceText() == this.one) {
        if (this.busyTimer == this.zero)
        {
          this.slotIndex = ((this.slotIndex + 15) % 20);
          if (((this.slotIndex >= 5) && (this.slotIndex <= 9)) || (
            (this.slotIndex >= 15) && (this.slotIndex <= 19))) {
            this.pendingAction = -1;
          }
        }
        else if (this.eventId == 225)
        {
          this.busyTimer = this.zero;
          this.pendingAction = -1;
        }
      }
      break;
    case -2: 
    case 56: 
      if ((advanceText() == this.one) && (this.busyTimer == this.zero))
      {
        this.slotIndex = ((this.slotIndex + 5) % 20);
        if (((this.slotIndex >= 0) && (this.slotIndex <= 4)) || (
          (this.slotIndex >= 10) && (this.slotIndex <= 14))) {
          this.pendingAction = -1;
        }
      }
      break;
    case -4: 
    case 54: 
      if (advanceText() == this.one) {
        if (this.busyTimer == this.one)
        {
          this.confirmChoice = 1;
        }
        else
        {
          this.slotIndex = (++this.slotIndex % 20);
          if ((this.slotIndex == 10) || (this.slotIndex == 0)) {
            this.pendingAction = -1;
          }
        }
      }
      break;
    case -3: 
    case 52: 
      if (advanceText() == this.one) {
        if (this.busyTimer == this.one)
        {
          this.confirmChoice = 0;
        }
        else
        {
          // Adding 19 mod 20 steps left. Only 0 -> 19 and 10 -> 9 cross halves.
          this.slotIndex = ((this.slotIndex + 19) % 20);
          if ((this.slotIndex == 9) || (this.slotIndex == 19)) {
            this.pendingAction = -1;
          }
        }
      }
      break;
    case -5: 
    case -6: 
    case 53: 
      if (advanceText() == this.one) {
        if (this.busyTimer == this.one)
        {
          if (this.eventId == 226)
          {
            this.busyTimer = this.zero;
            this.pendingAction = -1;
          }
        }
        else if (this.flags[(7 + this.slotIndex * 8 + 0)] != -1)
        {
          setEvent(1, 10, 225, 2, this.zero);
          
          this.busyTimer = this.one;
        }
      }
      break;
    case 49: 
      if (advanceText() == this.one) {
        if ((this.busyTimer == this.one) && (this.eventId == 225))
        {
          // The price is column 1 of sellPrices for the slot's item id. It is credited before
          // removeSlot empties the slot.
          this.player.funds += this.tables.sellPrices[
            this.flags[(7 + this.slotIndex * 8 + 0)]][1];
          removeSlot(this.slotIndex);
          setEvent(1, 10, 226, 2, this.zero);
        }
      }
      break;
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 10, 224, 2, this.one);
        setCommandId(2);
        setStage(6);
        this.subState = 1;
        writeSaveRecord();
      }
      break;
    }
  }
  
  /**
   * Refine dialog flow driven by eventId and refineState. refineState 4 is set after paying, 5 and
   * 6 by performRefine on success and failure, and 9 when funds fall short.
   */
  void handleRefineKey()
  {
    switch (this.keyCode)
    {
    case -5: 
    case -6: 
    case 53: 
      if (advanceText() == this.one) {
        if ((this.refineState == 1) && (this.eventId == 227))
        {
          setEvent(1, 10, 228, 2, this.zero);
        }
        else if ((this.refineState == 2) && (this.eventId == 229))
        {
          setEvent(1, 10, 231, 2, this.zero);
        }
        else if ((this.refineState == 3) && (this.eventId == 236))
        {
          setEvent(1, 10, 237, 2, this.zero);
        }
        else if (this.refineState == 5)
        {
          // A success in chapter 4 with the stage cleared leaves the refine screen altogether.
          if ((this.chapter == 4) && (checkStageClear() == this.one))
          {
            setState2(2);
            setLayer(19);
            setStage(7);
            setStage(5);
            setDelay(11);
            return;
          }
          setEvent(1, 10, 238, 2, this.zero);
          setCommandId(10);
          this.refineState = 7;
          this.bonusSelected = this.zero;
        }
        else if (this.refineState == 6)
        {
          setEvent(1, 10, 240, 2, this.zero);
          setCommandId(10);
          this.refineState = 8;
          this.bonusSelected = this.zero;
        }
        else if (this.refineState == 7)
        {
          if (this.eventId == 238)
          {
            setEvent(1, 10, 239, 2, this.zero);
          }
          else if (this.eventId == 383)
          {
            this.busyTimer = this.zero;
            this.pendingAction = -1;
            
            setEvent(1, 10, 227, 2, this.zero);
            setCommandId(10);
            this.bonusSelected = this.zero;this.bonusType = (this.cooldown2 = 0);
            clearEntry();
            this.refineState = 1;
          }
        }
        else if (this.refineState == 8)
        {
          if (this.eventId == 240) {
            setEvent(1, 10, 241, 2, this.zero);
          }
        }
        else if (this.refineState == 9)
        {
          setEvent(1, 10, 209, 2, this.zero);
          setCommandId(2);
          this.subState = 2;
        }
      }
      break;
    case 50: 
      if (advanceText() == this.one)
      {
        if (this.eventId == 228)
        {
          setCommandId(12);
          this.refineSource = 2;
        }
        else if (this.eventId == 231)
        {
          setEvent(1, 10, 236, 2, this.zero);
          setCommandId(10);
          this.refineState = 3;
          this.bonusSelected = this.zero;
        }
        else if (((this.eventId == 237) && (this.refineState == 3)) || 
          (this.eventId == 239) || (this.eventId == 241))
        {
          // Backing out of confirmation 237 with a bonus selected returns that bonus item to its
          // count at flags[183 + bonusType].
          if ((this.eventId == 237) && (this.refineState == 3) && (this.bonusSelected == this.one))
          {
            this.bonusSelected = this.zero;
            this.flags[183 + this.bonusType]++;
          }
          setEvent(1, 10, 340, 2, this.zero);
          setCommandId(2);
          System.out.println("State test *************************** = 36");
          setStage(7);
          this.subState = 2;
          writeSaveRecord();
        }
      }
      break;
    case 49: 
      if (advanceText() == this.one) {
        if (this.eventId == 228)
        {
          this.actionLock = this.zero;
          resetSlotOrder();
          this.equipSlot = 0;
          setCommandId(11);
          this.refineSource = 1;
        }
        else if (this.eventId == 231)
        {
          setCommandId(13);
        }
        else if ((this.eventId == 237) && (this.refineState == 3))
        {
          if (this.refineSource == 1)
          {
            // The cost is refineCosts[refine level][item id / 6]; for example, level 3 on item id
            // 14 reads refineCosts[3][2]. It is taken here, before any roll, and saved at once.
            this.player.funds -= this.tables.refineCosts[
              this.flags[(187 + this.equipSlot * 8 + 1)]][(this.flags[(187 + this.equipSlot * 8 + 0)] / 6)];
          }
          else if (this.refineSource == 2)
          {
            this.player.funds -= this.tables.refineCosts[
              this.flags[(7 + this.slotIndex * 8 + 1)]][(this.flags[(7 + this.slotIndex * 8 + 0)] / 6)];
          }
          saveProgress();
          this.refineState = 4;
          this.pendingAction = -1;
        }
        else if (this.eventId == 239)
        {
          if (this.refineSource == 1)
          {
            if (this.player.funds >= this.tables.refineCosts[
              this.flags[(187 + this.equipSlot * 8 + 1)]][(this.flags[(187 + this.equipSlot * 8 + 0)] / 6)])
            {
              if (this.flags[(187 + this.equipSlot * 8 + 0)] != -1) {
                // Equipment slot 8 caps at refine level 7 and the other slots at 10. At the cap,
                // event 383 is shown instead.
                if (this.equipSlot == 8)
                {
                  if (this.flags[(187 + this.equipSlot * 8 + 1)] < 7)
                  {
                    loadCell();
                    setEvent(1, 10, 229, 2, this.zero);
                    setCommandId(10);
                    this.refineState = 2;
                  }
                  else
                  {
                    setEvent(1, 10, 383, 2, this.zero);
                    this.busyTimer = this.one;
                  }
                }
                else if (this.flags[(187 + this.equipSlot * 8 + 1)] < 10)
                {
                  loadCell();
                  setEvent(1, 10, 229, 2, this.zero);
                  setCommandId(10);
                  this.refineState = 2;
                }
                else
                {
                  setEvent(1, 10, 383, 2, this.zero);
                  this.busyTimer = this.one;
                }
              }
              this.pendingAction = -1;
            }
            else
            {
              setEvent(1, 10, 230, 2, this.zero);
              this.refineState = 9;
              this.pendingAction = -1;
            }
          }
          else if (this.refineSource == 2)
          {
            if (this.player.funds >= this.tables.refineCosts[
              this.flags[(7 + this.slotIndex * 8 + 1)]][(this.flags[(7 + this.slotIndex * 8 + 0)] / 6)])
            {
              // Item ids 42..46 cap at refine level 7, like equipment slot 8; all others cap at
              // 10.
              if ((this.flags[(7 + this.slotIndex * 8 + 0)] >= 42) && 
                (this.flags[(7 + this.slotIndex * 8 + 0)] <= 46))
              {
                if (this.flags[(7 + this.slotIndex * 8 + 1)] < 7)
                {
                  loadSlot();
                  setEvent(1, 10, 229, 2, this.zero);
                  setCommandId(10);
                  this.refineState = 2;
                }
                else
                {
                  setEvent(1, 10, 383, 2, this.zero);
                  this.busyTimer = this.one;
                }
              }
              else if (this.flags[(7 + this.slotIndex * 8 + 1)] < 10)
              {
                loadSlot();
                setEvent(1, 10, 229, 2, this.zero);
                setCommandId(10);
                this.refineState = 2;
              }
              else
              {
                setEvent(1, 10, 383, 2, this.zero);
                this.busyTimer = this.one;
              }
              this.pendingAction = -1;
            }
            else
            {
              setEvent(1, 10, 230, 2, this.zero);
              this.refineState = 9;
              this.pendingAction = -1;
            }
          }
        }
        else if (this.eventId == 241)
        {
          setEvent(1, 10, 227, 2, this.zero);
          this.refineState = 1;
          this.pendingAction = -1;
        }
      }
      break;
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 10, 227, 2, this.zero);
        setCommandId(2);
        System.out.println("State test *************************** = 37");
        setStage(7);
        this.subState = 2;
        writeSaveRecord();
      }
      break;
    }
  }
  
  // Rolls the refine attempt for the selected item, applying the chosen bonus first
  void performRefine()
  {
    this.bonusApplied = this.zero;
    
    // Item ids 42..47 (id / 6 == 7) use row 1 of successRates and all others row 0. The column is
    // the refine level before the attempt.
    int tmpRate = this.itemBuffer[0] / 6 == 7 ? 
      this.tables.successRates[1][this.itemBuffer[1]] : 
      this.tables.successRates[0][this.itemBuffer[1]];
    
    prepareRefine();
    if (this.bonusSelected == this.one)
    {
      if (this.bonusType == 0)
      {
        if (rollChance(this.tables.bonusChances[0]) == this.one)
        {
          this.itemBuffer[5] += 1;
          this.bonusApplied = this.one;
        }
      }
      else if (this.bonusType == 1)
      {
        if (rollChance(this.tables.bonusChances[1]) == this.one)
        {
          this.itemBuffer[6] = randomRange(0, 4);
          this.bonusApplied = this.one;
        }
      }
      else if (this.bonusType == 2)
      {
        // Bonus type 2 raises the success chance itself, capped at 100, and always counts as
        // applied. Types 0, 1 and 3 apply only if their own roll succeeds.
        tmpRate += this.tables.bonusChances[2];
        if (tmpRate > 100) {
          tmpRate = 100;
        }
        this.bonusApplied = this.one;
      }
      else if ((this.bonusType == 3) && 
        (rollChance(this.tables.bonusChances[3]) == this.one))
      {
        this.itemBuffer[6] = randomRange(0, 4);
        // Picks a bonusValues index from the range given by the pair bonusRanges[category * 2] and
        // bonusRanges[category * 2 + 1], where category is item id / 6.
        this.itemBuffer[7] = this.tables.bonusValues[randomRange(
          this.tables.bonusRanges[(this.itemBuffer[0] / 6 * 2)], 
          this.tables.bonusRanges[(this.itemBuffer[0] / 6 * 2 + 1)])];
        this.bonusApplied = this.one;
      }
    }
    if (rollChance(tmpRate) == this.one)
    {
      // On success the raised level is stored back, then the record is reloaded so the buffers
      // match what was stored.
      this.itemBuffer[1] += 1;
      this.pendingAction = -1;
      if (this.refineSource == 1)
      {
        storeUnitSlot();
        loadCell();
      }
      else if (this.refineSource == 2)
      {
        storeSlot();
        loadSlot();
      }
      recalcStats();
      this.refineState = 5;
    }
    else
    {
      // On failure the item is destroyed: the entry is cleared and the equipment or inventory slot
      // is emptied. Losing slot 8 also resets specialSlotIndex to -1.
      clearEntry();
      if (this.refineSource == 1)
      {
        if (this.equipSlot == 8) {
          this.specialSlotIndex = -1;
        }
        clearUnitSlot();
      }
      else if (this.refineSource == 2)
      {
        removeSlot(this.slotIndex);
      }
      this.refineState = 6;
      this.pendingAction = -1;
    }
  }
  
  /**
   * Equipment slots 0..8 lie in one line, and slot 4 is skipped in both directions. A move is
   * taken only while direction is 2 and no dialog is open. Each move sets direction to 0, so the
   * next move waits until it returns to 2.
   */
  void handleRefineSelectKey()
  {
    switch (this.keyCode)
    {
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 10, 228, 2, this.zero);
        setCommandId(10);
        this.refineState = 1;
      }
      break;
    case -3: 
    case 52: 
      if ((advanceText() == this.one) && (this.direction == 2) && (
        this.busyTimer == this.zero))
      {
        // Adding 8 mod 9 steps left with wrap: 0 -> 8, and 5 -> 4 -> 3.
        this.equipSlot = ((this.equipSlot + 8) % 9);
        if (this.equipSlot == 4) {
          this.equipSlot = 3;
        }
        this.moveDirection = 0;
        this.direction = 0;
      }
      break;
    case -4: 
    case 54: 
      if ((advanceText() == this.one) && (this.direction == 2) && (
        this.busyTimer == this.zero))
      {
        this.equipSlot = (++this.equipSlot % 9);
        if (this.equipSlot == 4) {
          this.equipSlot = 5;
        }
        this.moveDirection = 1;
        this.direction = 0;
      }
      break;
    case -5: 
    case -6: 
    case 53: 
      if (advanceText() == this.one) {
        if (this.busyTimer == this.one)
        {
          if ((this.eventId == 230) || (this.eventId == 383))
          {
            this.busyTimer = this.zero;
            this.pendingAction = -1;
          }
        }
        else
        {
          // Slot 6 cannot be refined.
          if (this.equipSlot == 6) {
            return;
          }
          // Slots with a negative id or level are refused here, before those fields could index
          // refineCosts.
          if ((this.flags[(187 + this.equipSlot * 8 + 1)] < 0) || 
            (this.flags[(187 + this.equipSlot * 8 + 0)] < 0)) {
            return;
          }
          if (this.player.funds >= 
            this.tables.refineCosts[
            this.flags[(187 + this.equipSlot * 8 + 1)]][
            (this.flags[(187 + this.equipSlot * 8 + 0)] / 6)])
          {
            if (this.flags[(187 + this.equipSlot * 8 + 0)] != -1) {
              if (this.equipSlot == 8)
              {
                if (this.flags[(187 + this.equipSlot * 8 + 1)] < 7)
                {
                  loadCell();
                  setEvent(1, 10, 229, 2, this.zero);
                  setCommandId(10);
                  this.refineState = 2;
                }
                else
                {
                  setEvent(1, 10, 383, 2, this.zero);
                  this.busyTimer = this.one;
                }
              }
              else if (this.flags[(187 + this.equipSlot * 8 + 1)] < 10)
              {
                loadCell();
                setEvent(1, 10, 229, 2, this.zero);
                setCommandId(10);
                this.refineState = 2;
              }
              else
              {
                setEvent(1, 10, 383, 2, this.zero);
                this.busyTimer = this.one;
              }
            }
          }
          else
          {
            setEvent(1, 10, 230, 2, this.zero);
            this.busyTimer = this.one;
          }
        }
      }
      break;
    }
  }
  
  /**
   * Twenty material counts at flags[167 + slotIndex]. Each sale sells one unit for sellPrices[46 +
   * slotIndex][1]. Every cursor move sets pendingAction to -1.
   */
  void handleMaterialSellKey()
  {
    switch (this.keyCode)
    {
    case -1: 
      if ((advanceText() == this.one) && (this.busyTimer == this.zero))
      {
        this.slotIndex = ((this.slotIndex + 15) % 20);
        this.pendingAction = -1;
      }
      break;
    case 50: 
      if (advanceText() == this.one)
      {
        if (this.busyTimer == this.zero)
        {
          this.slotIndex = ((this.slotIndex + 15) % 20);
          this.pendingAction = -1;
        }
        else if (this.busyTimer == this.one)
        {
          if (this.eventId == 225)
          {
            this.busyTimer = this.zero;
            this.pendingAction = -1;
            this.eventId = 215;
          }
        }
      }
      break;
    case -2: 
    case 56: 
      if ((advanceText() == this.one) && (this.busyTimer == this.zero))
      {
        this.slotIndex = ((this.slotIndex + 5) % 20);
        this.pendingAction = -1;
      }
      break;
    case -4: 
    case 54: 
      if ((advanceText() == this.one) && (this.busyTimer == this.zero))
      {
        this.slotIndex = (++this.slotIndex % 20);
        this.pendingAction = -1;
      }
      break;
    case -3: 
    case 52: 
      if ((advanceText() == this.one) && (this.busyTimer == this.zero))
      {
        this.slotIndex = ((this.slotIndex + 19) % 20);
        this.pendingAction = -1;
      }
      break;
    case -5: 
    case -6: 
    case 53: 
      if ((advanceText() == this.one) && (this.eventId != 225))
      {
        if (this.busyTimer == this.one)
        {
          this.busyTimer = this.zero;
          this.pendingAction = -1;
        }
        else
        {
          setEvent(1, 13, 225, 5, this.zero);
          this.busyTimer = this.one;
        }
      }
      break;
    case 49: 
      if (advanceText() == this.one)
      {
        if (this.busyTimer == this.one) {
          // A zero count shows event 243 and leaves the dialog open.
          if (this.flags[(167 + this.slotIndex)] > 0)
          {
            this.player.funds += this.tables.sellPrices[(46 + this.slotIndex)][1];
            
            this.flags[(167 + this.slotIndex)] -= 1;
            this.busyTimer = this.zero;
            this.pendingAction = -1;
            this.eventId = 215;
          }
          else
          {
            setEvent(1, 13, 243, 5, this.zero);
            this.busyTimer = this.one;
          }
        }
      }
      break;
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 13, 215, 5, this.one);
        setCommandId(4);
        System.out.println("State test *************************** = 39");
        
        setStage(9);
        
        this.subState = 1;
        writeSaveRecord();
      }
      break;
    }
  }
  
  class Cell
  {
    int offsetX;
    int unitValue;
    int dirY;
    int unitType;
    int state;
  }
  
  public class BattleUnit
  {
    int maxHp;
    int level;
    int height;
    int evade;
    int frameIndex;
    int defense;
    int dodge;
    int attackPower;
    int kind;
    int targetIndex;
    int retries;
    int cost;
    int vigor;
    int range;
    int bonus;
    int force;
    int speed;
    int attack;
    int skill;
    int[] stats = new int[2];
    int[] jumpTable = new int[3];
    int[] resist = new int[2];
    int[] equipment = new int[2];
    int gold;
    int experience;
    int intellect;
    int count;
    int charge;
  }
  
  public class PlayerState
  {
    int speed;
    int luck;
    int strength;
    int defense;
    int wisdom;
    int stateId;
    int bonus;
    int status;
    int intelligence;
    int kills;
    int battles;
    int fortune;
    int steps;
    int food;
    int goldBonus;
    int agility;
    int gems;
    int attack;
    int coins;
    int money;
    int evasion;
    int maxMp;
    int level;
    int critical;
    int rank;
    int playTime;
    int[] inventory = new int[6];
    int orbs;
    int quota;
    int armor;
    int funds;
    int keys;
    int mapId;
    int charm;
    int vitality;
    int tries;
    int posY;
    int posX;
    int dexterity;
    int dodge;
    int health;
    int level2;
    String name;
  }
}
