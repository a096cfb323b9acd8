/*
 * Runs the player actor once per tick through updateByType. That method reads or clears input,
 * then takes the first case that applies: finished, a launch swing, an arc ride, a freeze, one of
 * the mount counters, or force-only movement. If none applies, it dispatches on the current anim
 * to a handler that picks the next anim and sets speeds. pickSteerMode and dispatchSteer then set
 * accelerations for the game mode, applyInertia caps the speeds through clampVelocity, and the
 * inherited stepMovement, clampToBounds and updateCamera follow. Launch swings and arc rides share
 * arcCenterX, arcCenterY, arcAngle and arcSpeed, and place the player on a circle of radius 80
 * using sinTable through sinScaled and cosScaled. setUpgrade keeps four counters in upgrades, and
 * paint draws the player, the hand and the bubble, blinking while params[5] counts down.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerController extends Actor{

    /**
     * While true, updateByType clears the inputs each tick, and handleSlide forces a 20 pixel
     * slide speed; freeze sets it back to false.
     */
    boolean landed = false;
    
    /**
     * Ticks of blocked input, where -1 means none; handleLanding sets 3 after landing on a segment
     * of type 1 or 2.
     */
    int inputCooldown= -1;
    /**
     * Read by handleRamp, where value 2 scales the bounce speed by 10/10 instead of 12/10.
     */
    int rampAnim;
    /**
     * Value 2 makes isStopped report false while rising and makes steerAirborne use linkGravity;
     * isStopped resets it to 0 once speedY is no longer negative.
     */
    int linkState = 0;

    /**
     * Both are created in resetState from sprite set 39 and released in onStop. handSprite follows
     * the player except while its anim is 2, which positionBeside starts.
     */
    Actor handSprite, bubbleSprite;
    
    /**
     * Vertical acceleration used by steerAirborne while player.linkState is 2 and the player is
     * rising.
     */
    int linkGravity;
    /**
     * Decremented each normal tick. steerSpin only drifts toward cameraOffset while it is at or
     * below zero, and handleRampJump only copies cameraOffset into speedX while it is below zero.
     */
    int attackTimer = 0;
    
    public static int bonusAnimShift = 0;
    
    
    /**
     * onSegment is set by updateSlope, turnPending is cleared by every playAnim and read by
     * handleLanding, and movingDownhill is computed in updateCollision while on an edge segment.
     */
    boolean onSegment, turnPending, visible, movingDownhill;
    
    /**
     * paint sets it while the hurt countdown is positive and the anim is not in ignoredStates. It
     * selects hiding over palette flashing, and is cleared when params[5] reaches zero.
     */
    boolean hurtFlash = false;
    /**
     * Remembers an action press during combo anims 18 and 19, so the next hit starts only when the
     * current anim finishes.
     */
    boolean comboQueued = false;
    
    /**
     * Four counters indexed by setUpgrade's id. Slot 0 stays within 0 to 99, slot 1 is capped at
     * 3, slot 2 turns each 100 into one of slot 0, and slot 3 is a bitmask of collected values.
     */
    int[] upgrades = new int[4];
    
    /**
     * posX at the start of the tick; updateCamera compares it with posX to see which way the
     * player moved while on an arc.
     */
    int lastX;
    
    boolean frozen, cameraLocked;
    int freezeTimer;
    
    public static byte[] ignoredStates= new byte[] {21,53,64,4,69,66,67,68};
    
    
    /**
     * Run and signed rise of the current edge segment, filled by updateSlope; applyInertia follows
     * the slope with speedX * slopeY / slopeX.
     */
    int slopeX,slopeY;
    /**
     * Chosen each tick by pickSteerMode and read by dispatchSteer. Values 4 and 8 select no
     * steering method.
     */
    int steerMode;
    
    /**
     * horizonY is the lowest camera Y allowed while on an arc. cameraOffset is the cruise or
     * look-ahead speed in 1/256 pixel units, and gearIndex picks from speedByGear.
     */
    public static int horizonY, cameraOffset, gearIndex;
    /**
     * Selects the odd member of each anim pair 36 to 51 in playAnim, and adds 256 to the
     * auto-scroll cruise speed in updateCamera.
     */
    public static boolean flipped= false;
    /**
     * Once set, updateByType does nothing but update the camera.
     */
    public static boolean finished= false;
    
    /**
     * Cruise speeds in 1/256 pixels per tick: 1792, 2304 and 2560 are 7, 9 and 10 pixels, as
     * updateCamera shifts them right by 8.
     */
    public final static int[] speedByGear= new int[]{
    	1792,
    	2304,
    	2560	
    };
    
    /**
     * Filled by readInputs or cleared by clearInputs at the start of each tick; the handlers and
     * steering methods read these fields, not the keys.
     */
    boolean leftHeld, rightHeld, upHeld, downHeld, actionPressed;
    /**
     * Relative to facingLeft as it was when the inputs were read, before any handler turns the
     * player.
     */
    boolean pushingForward, pushingBack;
    
    
    /**
     * Actor ridden in anims 5 and 7; handlePartnerFollow puts the player on its top edge each
     * tick.
     */
    Actor partnerSprite;
    
    /**
     * Hop speed and height above the partner's top edge, both in 1/256 pixels; handlePartnerFollow
     * shifts fallOffset right by 8 to get pixels.
     */
    int fallSpeed;
    int fallOffset;
    
    /**
     * Cleared each normal tick and set again by the slide check after collision. While it is set,
     * steerOnGround and steerAirborne give no vertical acceleration.
     */
    boolean sliding= false;
    /**
     * handleStomp counts action presses here and removes one every sixth tick counted by
     * tickCounter.
     */
    int stompCount;
    int tickCounter;
    /**
     * Actor the player is held to during anim 52; handleStomp sets its params[0] to 2 on release.
     */
    Actor targetSprite;
    
    /**
     * Sine for whole degrees 0 to 90, scaled so that 256 is one: cosScaled takes sqrt(65536 - sin
     * squared). sinScaled, cosScaled and findAngleIndex read entries 0 to 90.
     */
    public static int[] sinTable;
    public final static int
        launchAngleBreaks[] = new int[] {20, 50, 80, 100, 130, 160, 180},

        arcAngleBreaks[] = new int[] {15, 45, 80, 100, 130, 170, 190, 220, 270, 280, 310, 350, 360};

    
  /**
   * arcAngle is in whole degrees and arcSpeed is in 1/256 pixels per tick along the rim.
   * findAngleIndex(arcSpeed / 80) turns the speed into degrees per tick on the radius 80 circle.
   */
  int arcAngle, arcSpeed, arcCenterX, arcCenterY; 
  /**
   * -1 for none, 0 for a launch swing on the lower half circle, 1 for an arc entered at its
   * bottom, and 2 or more for an arc entered from the side. Mode 2 runs one way and the others the
   * opposite way.
   */
  int arcMode= -1;
  /**
   * When set, isAtLedge returns false.
   */
  boolean inArcTrigger = false;
  boolean arcReversed;
  /**
   * True while the player is moved along the circle by advanceArc instead of by collision.
   */
  boolean onArc;
  /**
   * Short countdown set to 2 by handleHurt in auto-scroll mode; handleLaneChange and handleRunHurt
   * zero speedZ when it reaches 0.
   */
  int waitTicks;
  /**
   * Ramp bounces counted by handleRamp; handleRampJump resets it on a landing off a segment.
   */
  int repeatCount;
  /**
   * Armed by a ramp bounce; it allows one action press while rising to start trick anim 55, and
   * landing disarms it.
   */
  boolean airTrickReady;
  
  
  
  /**
   * Rebuilds per-life state on top of Actor's reset. The hand and bubble are new actors on every
   * call, and onStop releases them.
   */
  final void resetState(){
    super.resetState();
    
    linkState= 0;
    
   
    handSprite= new Actor();
    handSprite.sprite= GameCanvas.spriteSets[39];
    handSprite.playAnim(1, 1, false);
   
    bubbleSprite = new Actor();
    bubbleSprite.sprite = GameCanvas.spriteSets[39];
    bubbleSprite.playAnim(1, 1, false);
   
    // Auto-scroll mode restarts unflipped in the first gear, at Y 0, moving right at 7 << 8 (7
    // pixels per tick, as subX is in 1/256 pixels).
    if( GameCanvas.isAutoScrollMode()) {
        
        flipped = false;
        gearIndex= 0;
                        
        
        setPosition(posX, 0);
        
        speedX= 7 << 8;

    }
   
    visible= true;
 
  }

  
  
  /**
   * Releases both helper actors and then the player itself, clearing the camera snap flags on the
   * way.
   */
  final void onStop(){
    clearActor(bubbleSprite);
    bubbleSprite = null;
    
    clearActor(handSprite);
    handSprite= null;
    
    snapX = snapY = false;
    clearActor(this);
    
  }
  
  
  /**
   * Tests the map one pixel below the bottom corner on the facing side. It is true only when that
   * tile is special, findNearestEdge finds no edge there, flag 4194304 (set while on an edge
   * segment) is off and inArcTrigger is false.
   */
  private boolean isAtLedge(){
    
    int footY = box[3] + 1, footX;

    footX= facingLeft? box[0]: box[2];
    
    
    
    // A test point outside map layer 2's width counts as no ledge, so the map is never read there.
    if( footX < 0 || footX >= canvas.mapPixelWidths[2])
        return false;
    
    if( (hasFlag(4194304) || inArcTrigger || 
            !GameCanvas.isSpecialTile(canvas.getTileAtPixel(footX, footY)) || 
            canvas.findNearestEdge(footX, footY, 0) != -1))
    	return false;
    	
    return true;
    	
    }



/**
 * sign is 1 when the new value is below the stored one. Example: upgrades[1] = 1 and setUpgrade(1,
 * 0) gives sign 1. On levels below 11 this plays the hurt effect on sprite 1, then calls
 * setUpgrade(0, upgrades[0] - 1).
 */
final void setUpgrade(int id, int value) {
        
        int sign;

        // Raising slot 1 from 0 to 1 is ignored, and slot 0 values outside 0 to 99 are ignored.
        if( id == 1 && upgrades[id] == 0 && value == 1) return;

        if( id == 0 && (value > 99 || value < 0)) return;

        sign = (value < upgrades[id]) ? 1: 0;

        // Losing a life on the late levels
        if( id == 0 && GameCanvas.levelIndex >= 11 && (sign) != 0) {
            handleKnockout();
            return;
        }

        boolean enchant = false;
        if( id == 1 && GameCanvas.levelIndex >= 11 && value == 0) enchant= true;

        // Slot 3 is not overwritten here; case 3 ORs a bit into it instead.
        if(id != 3) upgrades[id]= value;

        // Show gauges
        if(id <= 3) {
        	// Each slot asks for its gauge bit (1 << id) to be redrawn, except drops in slot 0,
        	// where case 0 sets all five low bits of redrawFlags.
        	if(id != 0 || sign == 0)
                GameCanvas.requestRedraw(1 << id);
        }

        switch( id) {

            case 0:

                if(sign != 0)
                    handleKnockout();

                GameCanvas.redrawFlags= 31;
                
                break;

            case 1:

                if( sign != 0) {

                    if( enchant== false) {
                        GameCanvas.sprites[1].setActorState(2);
                        GameCanvas.sprites[1].setFlag(4, true);
                    }
                    else GameCanvas.drawDirty();

                    // Nothing left: costs one of slot 0
                    if( value <= 0) {
                        setUpgrade(0, upgrades[0] - 1);
                        return;
                    }

                }

                else {

                    // Ensure limit
                    if( value > 3) {
                        // A raise above 3 stores 3 and returns before the gain animation.
                        upgrades[1]= 3;
                        return;
                    }

                    // Show animation
                    GameCanvas.animFrame= 0;
                    GameCanvas.sprites[1].setActorState(2);
                    GameCanvas.sprites[1].setFlag(4, true);

                }
                
                break;

            case 2:

                // Every 100 adds one to slot 0
                if (upgrades[2] > 99) {

                    // Example: upgrades[2] = 105 plays bubble anim 3, adds one to slot 0 and calls
                    // setUpgrade(2, 5); 5 is not above 99, so the recursion stops there.
                    bubbleSprite.playAnim(1 + 2, 1, false);
                    setUpgrade(0, upgrades[0] + 1);
                    setUpgrade(2, upgrades[2] - 100 + 1 - 1);
                }
                
                break;

            case 3:
                
            	// value picks both the bit and sprite 2's anim; value 2 sets bit 4 (1 << 2) and
            	// plays anim 2.
            	upgrades[3] |= 1 << value;
                GameCanvas.sprites[2].playAnim(1 + value - 1, -1, false);
                GameCanvas.sprites[2].setActorState(2);
                GameCanvas.sprites[2].setFlag(4, true);
                
                break;
        }
    }

/**
 * lockCamera sets cameraLocked, which also suspends updateCamera until the next unfrozen tick.
 * freezeTimer counts ticks to zero.
 */
final void freeze(int time, boolean lockCamera, boolean clear) {

        frozen= true;
        cameraLocked = lockCamera;
        freezeTimer = time;
        // Clearing landed lets readInputs run again once the freeze is over, unless inputCooldown
        // still counts.
        landed = false;

        if (clear) {
            speedX = 0;
            accelX = 0;
            speedY = 0;
            accelY = 0;
        }

    }

    /**
     * True only during combo anims 18 to 20. When it returns true it has also refreshed the attack
     * box through syncAttackBox.
     */
    final boolean isAttacking() {

        if(anim < 18 || anim > 20) return false;
        else syncAttackBox();

        return true;

    }

/*
 * Listed states do not blink when hurt
 */
private boolean isIgnoredState() {
    for( int i = 0; i < ignoredStates.length; i++) {
        if( anim == ignoredStates[i]) 
        	return  true;
    }
    return false;
}

  /**
   * Mount counter 1 always means movement by force only. Link state 2 stays stopped-free only
   * while rising and is reset once the player starts to fall.
   */
  final boolean isStopped(){
	    
	    if( params[0] == 1) 
	    	return true;

	    else if( linkState == 2) {
	    	
	        if( speedY < 0) 
	        	return false;
	        linkState = 0;
	    }
	    return false;
	}

  
  // Actor.updateEnabled calls this before every other actor; the player's tick is updateByType.
  final void updateLoop(){ }

  /**
   * Fixed order each tick: hurt countdown, input, then the early-return modes. Otherwise it runs
   * collision, the anim handler, a second collision, the slide check, steering and inertia,
   * movement, bounds, the hand follow and the camera. Accelerations are zeroed at the end, so each
   * tick's handler and steering must set them again.
   */
  final void updateByType(){

    // Saved before anything moves so updateCamera can compare it with this tick's posX.
    lastX= posX;
    
    // params[5] is the hurt countdown; reaching exactly zero ends the blink and makes the player
    // visible again. handleHurt restarts it at 27 only when it is below zero.
    if(--params[5]== 0){
        hurtFlash= false;
        visible= true;
    }
    
    
    // While landed, or for the ticks inputCooldown still counts down, all inputs are cleared so the
    // player cannot steer. Post-decrement means a cooldown of 3 blocks three ticks.
    if(landed || inputCooldown-- > 0) 
    	clearInputs();

    else if( params[0] == 0)
    	readInputs();



    
    // Nothing moves once finished is set; only the camera is updated.
    if( finished) {
        updateCamera(true);
        return;
    }
    
    // Swinging around a launch point
    if( arcMode == 0) {
        updateLaunch();
        GameCanvas.setCameraFlags(true, true, false);
        updateCamera(true);
        return;
    }

    // Riding along an arc
    if( arcMode >= 1 && onArc) {
        advanceArc();
        GameCanvas.setCameraFlags(true, true, false);
        updateCamera(true);
        return;
    }

    if( frozen) {
    
        // A freeze moves by the current speeds with no input response and no gravity, as
        // accelerations are not added. Example: a freeze of 3 runs three ticks, with the third
        // clearing frozen.
        if(--freezeTimer== 0) 
        	frozen= false;

        setSubPosition(subX + speedX, subY + speedY);
        updateCollision();
        player.updateCamera(true);
        clampToBounds();
        return;
    
    }
    
    // Both are reset every normal tick. Handlers such as handleSwim set cameraLocked again, and
    // the slide check below sets sliding.
    cameraLocked= sliding= false;
    
    // Targets default to the current position; handleLanding may move targetX when it pulls the
    // player back onto an edge.
    targetX= posX;
    targetY = posY;
    
    // Set every normal tick; only handleWait clears it, while anim is 17.
    setFlag(4096, true);

    attackTimer--;
    
    // Leave the mount
    if( player.params[0] >= 2 && GameCanvas.isKeyPressed(1 << 17)) {

        // Key bit 17 with mount counter 2 or more leaves the mount. The counter becomes 3, the
        // player and secondaryActor move to the X kept in params[1], the mount is reset and the
        // touch point moves there too.
        params[0]= 3;

        setPosition(params[1], posY);
        secondaryActor.setPosition(params[1], 0);

        // Reset mount
        secondaryActor.playAnim(0, 0, true);
        secondaryActor.params[5] = 0;
        secondaryActor.setPhase(3);
        secondaryActor.speedY = secondaryActor.accelY = 0;

        canvas.setTouchPoint(params[1], canvas.touchY);

        updateCamera(false);


        return;
    }

    else if( player.params[0] == 2) {
        
    	// Mount counter 2 moves at cruise speed plus 1280 (5 pixels per tick) until the player is
    	// 230 pixels right of the camera, the right limit moveWithCollision uses for counter 2 and
    	// above.
    	speedX= cameraOffset + ((posX - GameCanvas.cameraX < 230)? 1280: 0);
        super.stepMovement();
        updateCamera(true);
        return;
        
    }
    
    else if( player.params[0] == 3) {
        
    	// Mount counter 3 drops back by 1280 while at least 150 pixels right of the camera,
    	// returning toward the normal 150 limit.
    	speedX= cameraOffset + (posX - GameCanvas.cameraX >= 150? -1280: 0);
        super.stepMovement();
        updateCamera(true);
        return;
    
    }
    
    else if( secondaryActor != null && secondaryActor.state == 4)
        player.params[0]= 1;

	    // Move only by force
	    if( isStopped())
	    {
	    	
	    	// Force-only motion adds accelerations and position with no collision, steering or
	    	// speed caps.
	    	speedX += accelX;
	        speedY += accelY;
	
	        setSubPosition(subX + speedX, subY +speedY);
	        
	        // Check for knockout
	        if( GameCanvas.isAutoScrollMode()) {
	            // Knockout in auto-scroll happens only when both the player's and leaderActor's
	            // left edges pass the camera's X plus 176, by 20 and 35 pixels respectively; 176
	            // is the width updateCamera halves.
	            if(box[0] > GameCanvas.cameraX + 176 + 20 && 
	                    leaderActor.box[0] > (GameCanvas.cameraX + 176 + 35))
	                GameCanvas.setState(22);
	        }

	        else if(!isInPlay()) {
	                
	            // Outside auto-scroll, leaving play puts the actor in state 4 and the game in
	            // state 22.
	            setActorState(4);
	            GameCanvas.setState(22);
	        }

	        GameCanvas.setCameraFlags(true, true, true);

	        if( params[0] == 0) updateCamera(true);

	        return;
	    }

	    // Collision runs before the handlers so flags such as 2048 (grounded, see
	    // updateCollision), 512 and 4194304 reflect this tick's position.
	    updateCollision();

	    // Each case reads the input fields and may start a new anim. Anims 5 and 7 return early,
	    // so riding a partner skips steering, movement and bounds.
	    switch( anim) {     

	        case 5:
	        case 7:

	        	handlePartnerFollow();
	        	updateCamera(true);
	        	return;

	        case 16:
	        case 8:
	        case 6:
	                
	        	handleWalkInput();
	        	break;
	                
	        case 9:
	        case 22:
	                
	        	handleRunInput(); 
	        	break;
	                        
	        case 10:
	        case 13:

	        	handleLanding();	        
	        	break;
	                
	        case 14:

	        	handleStance();
	        	break;

	        case 11:
	        case 12:
	            	
	        	handleLand();
	        	break;

	        case 15:
	        case 27:
	        case 30:
	        case 31:

	        	handleAirTrick();
	        	break;
	                    
	        case 33:

	        	// The rise anim 33 ends in a jump: anim 13 with speedY -5376, which is 21 pixels
	        	// per tick upward.
	        	if( isAnimFinished()) {
	                           
	        		playAnim(13, 13, true);
	        		speedY= -5376;
	        	}
	        	break;

	        case 17:
	    
	        	handleWait();          
	        	break;
	                    
	        case 52:
	        
	        	handleStomp();      
	        	break;
	                
	        case 18:
	                    
	        	// The first combo hit holds the player still horizontally.
	        	speedX= 0;
	                    
	        	accelX = 0;
	        	if( actionPressed) comboQueued= true;
	                    
	        	// A press at any time during anim 18 queues the next hit; anim 19 starts only once
	        	// 18 has finished.
	        	if( isAnimFinished() &&  comboQueued) {
	                        
	        		comboQueued= false;
	        		playAnim( 19, 8, false);
	        	}
	        	break;

	        case 19:
	                    
	        	if(actionPressed) comboQueued= true;
	                    
	        	if( isAnimFinished() && comboQueued) {
	                        
	        		comboQueued= false;
	        		playAnim( 20, 8, false);
	        	}
	        	break;
	                
	        // Anim 20 ends the combo; the anim moves on through its next anim, set as 8 by the
	        // playAnim in case 19.
	        case 20:
	        	break;
	                
	        case 21:
	    
	        	handleWalkHurt();   
	        	break;

	        case 26:
	        case 25:
	        case 24:
	        case 23:
	        case 29:
	        case 35:
	            
	        	handleSlide();
	        	break;

	        case 32:
	        case 34:

	        	handleDuck();
	        	break;
	                
	        case 36:
	        case 37:
	        case 40:
	        case 41:
	        case 42:
	        case 43:
	        case 44:
	        case 45:
	                
	        	handleSprint();    
	        	break;

	        case 38:
	        case 39:
	        case 55:

	        	handleRampJump();
	        	break;
	                
	        case 46:
	        case 47:
	        case 48:
	        case 49:
	                
	        	handleLaneChange();       
	        	break;

	        case 50:
	        case 51:

	        	handleRamp();
	        	break;
	                
	        case 53:
	            
	        	handleRunHurt();
	        	break;
	        		
	        case 58:
	        case 59:
	        case 60:
	        	
	        	handleSwim();
	        	break;
	                
	        case 61:
	                    
	        	handleIdle();
	        	break;
	                
	        case 63:
	                    
	        	handleDash();
	        	break;
	                
	        case 64:
	                    
	        	if(isAnimFinished()) playAnim(61, 61, true);
	        	break;
	 

	        }

   
    // Collision runs again so the slide check and steering see the result of the handler's speed
    // and anim changes.
    updateCollision();
    
    
    // Check for sliding
    if( !GameCanvas.isAutoScrollMode() && !hasFlag(2048) && groundSamples[0] == 2)
        switch( anim) {

            // The slide check runs outside auto-scroll, while flag 2048 is off and
            // groundSamples[0] is 2. These airborne slide and trick anims drop to the top tile
            // with speedY 0 and become slide anim 35.
            case 23:case 26:case 27:case 15:

                speedY= 0;
                setPosition(posX, findTopTile( box));
                playAnim(35, 35, true);
                sliding = true;
                break;

            // Anim 35 keeps sliding set and falls through to the break; anims 32 to 34 are left as
            // they are.
            case 35:
                sliding= true;
            case 32: case 33: case 34:
                break;

            // Any other anim stops only while falling: both speeds become zero, the player sits on
            // the top tile and the duck anim 32 starts.
            default:
                if( speedY > 0) {
                    speedX = speedY = 0;
                    setPosition(posX, findTopTile( box));
                    playAnim( 32, 34, true);
                }
                break;
            }
    
    
    // Actions 18 to 20 (the attack combo) skip steering and inertia so the attack keeps its own motion.
    if( anim < 18 || anim > 20) {
        pickSteerMode();
        dispatchSteer();
        applyInertia() ;
    }

    // This class overrides stepMovement with an empty body, so the player moves only through these
    // explicit super calls.
    super.stepMovement();

    clampToBounds();

    // The hand follows the player unless detached
    if( handSprite.anim != 2) {

        handSprite.posX= posX;
        handSprite.posY= posY;
    }
        
    updateCamera( true);
    
    // Clearing here means the next tick's handler and steering start from zero acceleration.
    accelY = 0;
    accelX = accelZ = 0;
    
} 

  
  

/**
 * Only outside auto-scroll. A box entirely below layer 0's height or above row 0 empties slot 1,
 * which also takes one from slot 0 when slot 1 was above zero. Otherwise only the side being moved
 * toward is pushed back inside layer 0's width.
 */
private void clampToBounds() {

	if(!GameCanvas.isAutoScrollMode()) {
	        
		if( box[1] > canvas.mapPixelHeights[0] || box[3] < 0) {
	        setUpgrade(1, 0);
			return;
		}
	    
		else if( speedX > 0) {
	        // Example: box[2] = 1030 with width 1024 moves posX 6 pixels left; the left side
	        // shifts by -box[0] in the same way.
	        if(box[2] > canvas.mapPixelWidths[0]) {
	            posX += canvas.mapPixelWidths[0]- box[2];
	            setPosition( posX, posY);
	        }
	        
	    }
	    
	    else if( speedX < 0) {
	            if(box[0] < 0) {
	                
	                posX -= box[0];
	                setPosition( posX, posY);
	            }
	        }
	}
	
}


/**
 * Adds arc, slope and anim rules to Actor's collision flags, then refreshes the slope fields from
 * slopeIndex.
 */
final void updateCollision() {
	
    super.updateCollision();
	
    
    // Grounded only near the arc's rim
    if( arcMode >= 1 && !onArc) {
        
    	// d is the distance from the center plus 4, so the player counts as grounded from a true
    	// distance of 76. With the player level with or above the center, only arcMode 1 updates
    	// the flag.
    	int d= GameCanvas.sqrt((posX- arcCenterX) * (posX- arcCenterX) + (posY - arcCenterY) * 
                (posY - arcCenterY)) + 4;
        
        if( posY <= arcCenterY && arcMode != 1)
            ;
        else setFlag( 2048,  d >= 80);
    }
    
    if( hasFlag(4194304)) {
        
        // Edge data holds five ints per segment: first x and y, second x and y, then a type. dir
        // is 1 when the first y is smaller, and the code then treats moving right as downhill and
        // moving left otherwise.
        int dir= canvas.edgeData[slopeIndex *5 +1] < canvas.edgeData[slopeIndex *5 +3]? 1 : 0;
        movingDownhill= ((dir != 0) && speedX > 0) || (dir == 0 && speedX < 0);
    }
    
    
    // Anim 17 drops the segment flag and anim 37 forces the grounded flag, whatever Actor's
    // collision found.
    if( anim == 17) setFlag( 4194304, false);
    if( anim == 37) setFlag( 2048, true);
    
    updateSlope( slopeIndex);
	
    
}


final void paint(Graphics g) {

	int x, y;

    int cX= GameCanvas.cameraX, cY= GameCanvas.cameraY;
   
    // Regular drawing when not launched or swinging on an arc
    if( arcMode != 0 && (arcMode <= 0 || !onArc)) { 
        
    	
    	// Hurt blink: with hurtFlash the player is hidden when params[5] is a multiple of 5.
    	// Counting down from 27 in updateByType, that is at 25, 20, 15, 10 and 5; otherwise
    	// palette 1 flashes on multiples of 3.
    	if( params[5] > 0){
	        
	    	if( !isIgnoredState())
	            hurtFlash= true;

	        // Blink while hurt
	        if( hurtFlash) {
	            if((params[5] % 5) == 0)
	                visible= false;
	            else {
	                sprite.currentPalette= 0;
	                visible= true;
	            }
	        }

	        else {
	                
	                if( params[5] % 3 ==0)
	                    sprite.currentPalette= 1;
	                else sprite.currentPalette= 0;
	            }
	        }

	        else sprite.currentPalette= 0;

	        // A hidden player is still drawn in game state 19, the state handleKnockout sets.
	        if( !visible && GameCanvas.state != 19) return;

	        super.paint(g);

	        // The hand and bubble are drawn only in game state 17.
	        if( GameCanvas.state == 17) {

	        // A hand with anim 0 is drawn at the fixed screen spot (30, 34); any other anim draws
	        // it at its world position, 28 pixels lower like the player.
	        if( handSprite.anim != 0 && handSprite.anim != 0) {
	            x= handSprite.posX- cX;
	            y= (handSprite.posY- cY) +32- 4;
	        }
	        else {
	            x= 30;
	            y= 34 + 0;
	            }

	        handSprite.drawSprite( g, x, y);
	        handSprite.advanceFrame();

	        // The bubble sits 5 pixels left of the player and 50 pixels above posY + posZ.
	        x= posX- 5- cX;
	        y= (posY + posZ - 50) - cY + 28;
	    	
	        bubbleSprite.drawSprite( g, x, y);
	    	bubbleSprite.advanceFrame();
	        }

        return;
        
    }
       
    // Drawn with the frame picked for the arc
    x= (posX + 0) - cX;
    // The launch and arc path uses the frame already chosen by launchFrame or arcFrame, mirrored
    // when facing left.
    y= posY + posZ - cY+ 28;

    drawSpriteSimple( g, sprite, frame, x, y, facingLeft? 1: 0);
    
    x= (posX- 5- cX);
    y= (posY + posZ - 50) - cY + 28;
    
  bubbleSprite.drawSprite(g, x, y);
  bubbleSprite.advanceFrame();
    
  }


/**
 * A negative index means no segment. Example: (10, 40) to (50, 20) gives slopeX 40 and slopeY 20;
 * the sign of (-40) * 20 is negative, so slopeY becomes -20, meaning y falls as x grows.
 */
private void updateSlope( int index)
    {
        if( index < 0) {
            onSegment= false;
            return;
        }

        onSegment= true;

        int xa= canvas.edgeData[index *5], xb= canvas.edgeData[index *5 + 2],
                ya= canvas.edgeData[index *5 + 1], yb = canvas.edgeData[index *5 + 3];

        slopeX= GameCanvas.abs(xa- xb);
        slopeY= GameCanvas.abs(ya- yb);
        slopeY*= GameCanvas.signOf((xa- xb) * (ya- yb));
    }


/**
 * By default the hand goes two pixels outside the side of other nearest the player, at its top.
 * Rules 2 and 3 use the far side, at the top or bottom edge. Hand anim 2 then stops updateByType
 * from moving the hand with the player.
 */
final void positionBeside(Actor other, int rule) {

    int l2, h2;
    // Compares box centers; right means other lies to the player's right.
    boolean right= (other.box[0] + other.box[2]) /2 > (box[0] + box[2]) /2;

    if( right) {

        if(rule == 2) {
            l2= other.box[2] + 2;
            h2= other.box[1];
        }
        else if( rule == 3) {
            l2= other.box[2] + 2;
            h2= other.box[3];
        }
        else {
            l2= other.box[0] - 2;
            h2= other.box[1];
        }
    }

    else {

        if( rule == 2) {
                l2= other.box[0] - 2;
        h2= other.box[1];
        }

        else if( rule == 3) {
                l2= other.box[0] - 2;
        h2= other.box[3];
        }

        else {
                l2= other.box[2] + 2;
        h2= other.box[1];
        }
    }

    handSprite.posX= l2;
    handSprite.posY= h2;
    handSprite.playAnim(2, 1, false);
}


/*
 * States 36 to 51 come in pairs; the odd one of each pair is used when flipped
 */
final void playAnim( int id, int subId, boolean loop) {
    
	turnPending= false;
    
	// Example: flipped with id 42 gives 43 because (42 - 36) is even; unflipped with 43 gives 42.
	// subId is mapped the same way below.
	if(id >= 36 && id <= 51 && ((id - 36) & 1) == 0 && flipped) id++;
    else if(id >= 36 && id <= 51 && ((id - 36) & 1) == 1 && !flipped) id--;
    
    if(subId >= 36 && subId <= 51 && ((subId - 36) & 1) == 0 && flipped) subId++;
    else if(subId >= 36 && subId <= 51 && ((subId - 36) & 1) == 1 && !flipped) subId--;
    
    
    super.playAnim(id, subId, loop);
}


/**
 * Arc modes come first, then anim 52, then the game mode. In walk mode, jump and trick anims steer
 * as airborne, 17 and 14 or 28 get no steering, 32 and 34 swerve, flag 32768 picks slope steering,
 * grounded picks ground steering, and the rest is airborne. If no game mode matches, the previous
 * value stays.
 */
private void pickSteerMode() 
{
     if( arcMode >= 1) {
                
        if( anim == 13 || !hasFlag(2048))       steerMode= 2;
        else steerMode= 3;
    }

    else if( anim == 52) {
                steerMode= 8;
                return;
    }

    else if( GameCanvas.isWalkMode()) {
                
        if( anim == 13 || anim == 15 || anim == 27 || anim == 30 || anim == 31)
            steerMode= 2;
        
        else if( anim == 17) 
            steerMode= 4;
        
        else if( anim == 14 || anim == 28) 
            steerMode= 8;
        
        else if( anim == 32 || anim == 34)
            steerMode= 7;
        
        else if(hasFlag( 32768))
             steerMode= 1;
        
        else if( hasFlag(2048))
             steerMode= 0; 

        else
             steerMode= 2;
    }

    else if( GameCanvas.isAutoScrollMode() ) {

        if(hasFlag(2048))
             steerMode= 5;
        
        else
             steerMode= 2;
    }

    else if(GameCanvas.isFreeMoveMode()) {

        if( anim == 65)
            steerMode= 8;
        
        else 
            steerMode= 6;
    }
}

/**
 * Replays the current anim with its next anim and the loop flag from 16384, so playAnim swaps to
 * the pair member matching the new value at once.
 */
public final void setFlipped(boolean val){
    
	flipped= val;
    playAnim( anim, nextAnim, hasFlag( 16384));
}


/**
 * Skipped entirely while cameraLocked is set. Auto-scrolling mode scrolls at a fixed gear speed plus 1
 * when flipped (256 in 8-bit fixed point). Free-moving mode centers the camera on the player.
 */
public final void updateCamera( boolean friction) {
    
	
    if( this.cameraLocked) return;

    GameCanvas.focusSprite= this;
    
    if( GameCanvas.isAutoScrollMode()) {
        cameraOffset= speedByGear[gearIndex] + (flipped? 256: 0);
        // Example: gear 0 unflipped gives 1792, so the touch point advances 7 pixels per tick;
        // flipped gives 2048, or 8 pixels.
        canvas.setTouchPoint(canvas.touchX+ (cameraOffset >> 8), canvas.mapPixelHeights[0]);
        GameCanvas.smoothCamera= false;
        return;
    }
    
    else if( GameCanvas.isFreeMoveMode()) {
        
    	canvas.setTouchPoint(posX, this.posY);
    	return;
    }
    
    else if( anim == 5 || anim == 7) {
        
    	// When riding a partner, the offset is ±2560 (10 pixels per tick). The touch point is then
    	// clamped so the box stays within 88 pixels, half of 176, on each side of it.
    	cameraOffset= !(facingLeft)? (160 << 4): -(160 << 4);
        canvas.setTouchPoint(canvas.touchX+ (cameraOffset >> 8), this.posY);

        if( canvas.touchX -(176 >> 1) > box[0]) 
            canvas.setTouchPoint(box[0] + (176 >> 1), this.posY);
        
        else if(( canvas.touchX + (176 >> 1) < box[2])) 
            canvas.setTouchPoint( box[2]- (176 >> 1), this.posY);
        
        GameCanvas.smoothCamera= false;
        return;
    }

    // Without friction the touch point jumps to 40 pixels ahead and 50 pixels above the player.
    if(!friction) {
        
        canvas.setTouchPoint( posX + (facingLeft? -40 : 40), this.posY - 50);
        return;
    }

    // Walking or on air
    int offset = 0;

    int X = posX;
    // Y starts at posY and the Y block below replaces it. While grounded it is 50 above posY. In
    // the air the camera only moves when the box leaves a band of 50 pixels around the current
    // touch Y.
    int Y = this.posY;

    int toX = canvas.touchX - X;
    int movedX;
    
    // Standing still, the offset snaps to -40, 0 or 40 from where the camera already is. Example:
    // facing right with toX = -20 gives 0, while toX = 10 gives 40.
    if( speedX == 0)
        {
            if( !facingLeft) {
                if( toX <= -40) offset= -40;
                else offset= (toX <= 0)? 0: 40;
            }

            else {

                if( toX < 40)
                    offset= (toX < 0)? -40: 0;
                else offset= 40;

            }

        }

    // Moving
    else offset= facingLeft? -40: 40;

    X += offset;
    
    // Change camera Y
    if( hasFlag(2048))
            Y -= 50;
    else if( box[1] < canvas.touchY- 50)
            Y= box[1] + 50;
    
    else if( box[3] > canvas.touchY+ 50)
            Y= box[3]- 50;
    
    else Y = canvas.touchY;

    // Each snap flag is used once and cleared here.
    if( snapX) {
            X= this.posX;
            snapX= false;
        }

    if( snapY) {
            Y= this.posY;
            snapY= false;
        }

    // On an arc, don't move the camera back and keep it above the rim
    if( onArc) {
        
    	// A move opposite to this tick's motion (toX and movedX of different signs) is dropped. Y
    	// is capped at horizonY, which arc entry sets 50 pixels above the arc's bottom.
    	if(((toX= X - canvas.touchX) * (movedX= posX - lastX)) < 0)
            X= canvas.touchX;
        
    	if( Y > horizonY)
            Y= horizonY;
    
    }
    
    canvas.setTouchPoint( X, Y);
}


/**
 * Tiles are 16 pixels, and (box[0] + box[2]) / 32 is the box's center column. It scans up from the
 * row of the box bottom to the first tile of type -1 and returns the last pixel row of the tile
 * below it, or -1 when none is found. Example: bottom 100 starts at row 6; a type -1 tile at row 4
 * returns 79.
 */
private static int findTopTile( int[] box) 
{
    int y= box[3] / 16;
    int x= (box[0] + box[2]) / 32;

    for( int i= y; i >= 0; i--)
        if( canvas.getTileType( x, i) == -1)
            return ((i+ 1) << 4) -1;

    return -1;
}


/**
 * Empty, so only the super.stepMovement calls in updateByType move the player.
 */
final void stepMovement() { } 


/**
 * Before normal movement, for arc modes 1 and up while not riding, it checks the side of the
 * center that arcReversed selects. There, jump and slide anims beyond 80 pixels snap to the rim
 * (mode 1) or start the ride. Other anims below the center and beyond 60 pixels are held on the
 * lower rim.
 */
final void moveWithCollision( ) {
        
    if( arcMode >= 1 && !onArc)
    {

        if( ((arcReversed && posX > arcCenterX) || (!arcReversed && posX < arcCenterX))){
            
        	 int near = GameCanvas.sqrt( (posX- arcCenterX) * (posX- arcCenterX) + (posY
                        - arcCenterY) * (posY - arcCenterY)),
                   angleIndex;
            
            if( anim == 13 || anim == 15 ||
                    anim == 23 || anim == 27) {
                
            	if( near> 80) {
            		
            		// Single arc: snap to its rim and stop there
            		if( arcMode == 1){
            
            			// The angle comes from the asin of |dx| / 80, so the player keeps the x
            			// offset and moves onto the rim; ny is capped at 79.
            			angleIndex= findAngleIndex(( GameCanvas.abs(posX - arcCenterX) << 8) / 80);
            			int nx= ((80* sinScaled( angleIndex)) >> 8) * ((posX > arcCenterX) ? 1 : -1);
            			int ny= ((80* cosScaled( angleIndex)) >> 8);

            			if(ny >= 80) ny = 79;
            			
            			setPosition(arcCenterX + nx, arcCenterY + ny);
            			
            			// Horizontal speed is dropped when |speedY * nx| exceeds |speedX * ny|.
            			if( GameCanvas.abs(speedY* nx) > GameCanvas.abs(speedX* ny)) speedX= 0;
            			
            			playAnim(8, 8, true);
            			return;
            		}
            		
            		// Enter the arc at the matching angle
            		angleIndex= 90 + ((posY > arcCenterY) ? 1 : -1) * findAngleIndex((GameCanvas.abs(posY
            				- arcCenterY) << 8) / near);

            		// The entry angle is 90 plus or minus the asin of |dy| / near. Example: an
            		// index of 120 starts mode 2 at 300 with +4608 facing right, and other modes
            		// at 60 with -4608 facing left.
            		if( arcMode == 2) {

            			arcAngle= 180 + angleIndex;
            			arcSpeed= 72* 64;
            			facingLeft= false;
            		}

            		else {

            			arcAngle= 180- angleIndex;
            			arcSpeed= -72* 64;
            			facingLeft= true;
            		}


            		speedX = speedY= 0;
            		steerMode= 4;

            		// anim is set to -1 and the frame is taken from arcFrame directly.
            		anim= -1;

            		frame= arcFrame(arcAngle);
            		placeOnArc(arcAngle);
            		onArc= true;

            		// Caps the camera Y 50 pixels above the bottom of the radius 80 circle.
            		horizonY= (arcCenterY + 80) -50; 

            		return;
            	}
            }
            
            // Keep on the lower rim
            else if( posY > arcCenterY && near > 60) {
            	
            		// Same rim projection as mode 1, one pixel higher, and nothing returns to the
            		// arc ride.
            		angleIndex= findAngleIndex(( GameCanvas.abs(posX- arcCenterX) << 8) / 80);
            		int nx= ((80 * sinScaled( angleIndex)) >> 8) * ((posX > arcCenterX) ? 1 : -1);
            		int ny= ((80* cosScaled( angleIndex)) >> 8) -1;
                   
            		setPosition(arcCenterX + nx, arcCenterY + ny);

            		if( GameCanvas.abs(speedY * nx) > GameCanvas.abs(speedX* ny)) speedX= 0;

            		return;
            }
        }
    }	
        
    super.moveWithCollision();
    
    if( GameCanvas.isAutoScrollMode())  {
        

        // In auto-scrolling mode the player is kept 25 pixels in from the camera's left edge. The right
        // limit is 150, or 230 while the mount counter is 2 or more.
        posX= GameCanvas.clamp(posX, GameCanvas.cameraX + 25, GameCanvas.cameraX + ((player.params[0] >= 2? 230 : 150)));
    
    }
}


/**
 * Horizontal speed cap used by clampVelocity, in 1/256 pixels: anim 22 gives 12 pixels, 36 gives
 * 36, 10 and 13 give 9, and all others give 20.
 */
private int actionSpeedCap(){
 
	switch( anim){
	case 22:
		return 1024 * 3;
	case 31:
		return 1024 * 5;
	case 36:
		return 9 << 10;
	case 10: 
	case 13:
		return 2304;
	default:
		return 1024 * 5; 
	}
}



/**
 * 48 << 8 is 48 pixels per tick.
 */
private static int airSpeedCap() {
    return 48<< 8;
}

/**
 * Modes 4 and 8 have no case, so the accelerations stay as the anim handler set them this tick.
 */
private void dispatchSteer(){
	
	switch( steerMode){
	
	case 0: steerOnGround(); break;
	case 1: steerOnSlope(); break;
	case 2: steerAirborne(); break;
	case 3: steerOnArc(); break;
	case 4:
		break;
	case 5: 
		steerSpin(); 
		break;
	case 6: steerSwim(); break;
	case 7: steerSwerve(); break;
	}
}


/**
 * Free-move caps x at 21 pixels for dash anim 63 and 6 pixels otherwise, may follow the slope, and
 * caps y at 6 or 9 pixels. Other modes keep x within 6 pixels of cameraOffset in spin mode 5, or
 * within 20 pixels of zero, and add accelY with no cap here. Z stays within 6 pixels.
 */
final void applyInertia() {
	
	if(GameCanvas.isFreeMoveMode()) {

        if( anim == 63) speedX= clampVelocity(0, 5376, 0);

        else speedX= clampVelocity(0, 6 << 8, 0);

        // Follow the slope
        if( onSegment && speedX != 0 && !upHeld && !downHeld && anim != 63) {

            // Example: speedX 512 on a slope of slopeY -20 and slopeX 40 gives a slide of -256. It
            // replaces speedY only when they don't have opposite signs and the slide is larger in
            // size.
            int slide= speedX * slopeY / slopeX;

            if(speedY* slide >= 0 && GameCanvas.abs(speedY) < GameCanvas.abs(slide))
            	speedY= slide;
        }

        // The cap is 6 pixels while |speedY| is at most 6 pixels, and 9 pixels beyond that.
        speedY= clampVelocity(1, Math.abs(speedY) <= 6 << 8? 6 << 8: 9 << 8, 0);
    }
	
    else{
        
    	if( steerMode == 5) speedX= clampVelocity(0, 6 << 8, cameraOffset);
        else {
            
        	if(anim == 27 || anim == 15)
                speedX= clampVelocity(0, 1024 * 5, 0);

            else speedX= clampVelocity(0, 1024 * 5, 0);
        }

        speedY+= accelY;
    }

    speedZ= clampVelocity(2, 6<< 8, 0);
    
}

/**
 * Works on offsets from zeroV. velCap is the anim cap for x, the air cap for y, or 6 pixels for z,
 * and maxV is the caller's outer limit.
 */
private int clampVelocity(int id, int maxV, int zeroV ) {

	int result , velWas, velAcc, velCap;
	
	velWas= id== 0? speedX : (id == 1) ? speedY: speedZ;
	velAcc= id== 0? accelX : (id == 1) ? accelY: accelZ;
	velCap= (id== 0)? actionSpeedCap(): (id== 1)? airSpeedCap(): (6<< 8);
	
    // Acceleration that would carry the speed across zeroV stops it exactly there. Example: speedX
    // 5000 with accelX -6000 gives (-1000) * 5000 < 0, so the result is 0. A speed already at
    // zeroV has a zero product and speeds up normally.
    if(((velWas + velAcc - zeroV) * (velWas- zeroV)) < 0) result = zeroV;

    else {

        // Above the cap only slowing down applies
        if( GameCanvas.abs(velWas - zeroV) > velCap) {
             
        	// Beyond velCap, acceleration is applied only when it points back toward zeroV; the
        	// final clamp to maxV still applies.
        	if( (velWas - zeroV) * velAcc < 0) velWas+= velAcc;
        }

        else velWas= GameCanvas.clamp( velWas + velAcc, zeroV - velCap, zeroV + velCap);

        result= GameCanvas.clamp( velWas, zeroV - maxV, zeroV + maxV);
    }

    return result;
}

	/**
	 * Holds vertical speed at zero and turns the player when moving and holding the same way.
	 * Friction of 512 opposes motion (80 in anim 23, none in 26), keys add ±592, and gravity is
	 * 4096 (6144 in anim 12) unless sliding.
	 */
	private void steerOnGround() {
	
	speedY= 0;
    
	int result;
	
	if((result= GameCanvas.signOf(speedX)) > 0 && rightHeld || result < 0 && leftHeld)
        facingLeft= (result < 0);

    // Example: moving right with right held gives -512 + 592 = +80 per tick.
    accelX= (speedX == 0)? 0: (GameCanvas.signOf(speedX) * ((anim == 23)? -80: -512));
    if( anim == 26) accelX= 0;

    if( rightHeld) accelX+= 592;
    else if( leftHeld) accelX-= 592;
    
    if( sliding) accelY= 0;
    else accelY= (anim == 12)? 1024 * 6: 4096;

	}
	
	/**
	 * Drag is 256 against each moving axis and keys add 592, so holding a direction nets 336; up
	 * only accelerates while |speedY| is under 6 pixels.
	 */
	private void steerSwim() {

    int signX= GameCanvas.signOf( speedX), signY= GameCanvas.signOf(speedY);
    
    // Drag on both axes
    if( speedX == 0) accelX= 0;
    else accelX= -signX * 256;
    
    if( speedY == 0) accelY= 0;
    else accelY= -signY* 256;
    
    if( rightHeld) accelX+= 592;
    else if( leftHeld) accelX-= 592;
    
    if( upHeld && Math.abs( speedY) < 6 << 8) accelY-= 592;
    else if( downHeld) accelY+= 592;
    
	}
	
	
	/**
	 * Does nothing in auto-scroll. speedY is set to 24 pixels going downhill and 12 otherwise, and
	 * accelX is the sum of side, slope and key forces.
	 */
	private void steerOnSlope() {

    if( GameCanvas.isAutoScrollMode()) return;

    speedY= movingDownhill ? 1024 * 6 : 12 << 8;
    accelX= accelY= 0;

    // Example: type 1 with the first y smaller, moving right and holding right gives 640 - 768 +
    // 296 = 168.
    accelX= sideForce() + slopeForce() + keyForce();

}


/**
 * Push from the segment type: 352, 640, 592 or 0 for types 0 to 3, and 0 for any other type.
 */
private int sideForce() 
{        
    int force=0;
 
    switch( canvas.edgeData[slopeIndex *5 + 4]) {

        case 0:
                force= 352;
            break;

        case 1:
                force= 640;
            break;

        case 2:
                force= 592;
            break;

        case 3:
                force= 0;
            break;

    }

   
    // Negated when the first point's y is not smaller than the second's.
    if( canvas.edgeData[slopeIndex *5 +1] >= canvas.edgeData[slopeIndex *5 +3]) force= -force;

    return force;
}

/**
 * Opposes motion with 256 on type 0 and 512 on type 3. On other types going downhill it is 768
 * when pushing forward, 0 when pushing back and 512 otherwise; uphill it is 512.
 */
private int slopeForce() {
    
	 if( speedX == 0) return 0;
	    
	 int result= 0; 
    
	 if( canvas.edgeData[slopeIndex *5 + 4] == 0) 
        result= speedX > 0 ? -256: 256;
        
	 else if( canvas.edgeData[slopeIndex *5 + 4] == 3) 
        result= speedX > 0 ? -512: 512;

    else if( movingDownhill) {
        
    	if(speedX > 0) {
            
    		if( rightHeld) result= -(3 * (1 << 8));
            else if( leftHeld) return 0;
            else result= -(1 << 9);
        }
        
    	else if( speedX < 0) {
            
    		if( leftHeld) result= (3 * (1 << 8));
            else if( rightHeld) return 0;
            else result= 1 << 9;
        }
    }

    else result = speedX > 0 ? -512 : 512;
    
    return result;
}


private int keyForce() {
    
    int result=0;
    
    if( rightHeld) result= 592;
    // Left wins when both keys are held because it is assigned last.
    if( leftHeld) result= -592;
 
    // Halved on slope type 1
    if( canvas.edgeData[slopeIndex *5 + 4] == 1)
        result >>= 1;
    
    
    return result;
}


/**
 * Vertical: linkGravity while rising in link state 2, 592 in auto-scroll, and otherwise 928 (58 <<
 * 4) unless sliding. Sliding adds 512 against motion plus keys; with speedX 0 that term is +512.
 */
private void steerAirborne() {

    accelX= 0;
    
    // While rising in link state 2 the vertical acceleration comes from linkGravity instead of
    // gravity.
    if( player.linkState == 2 && player.speedY < 0) accelY= linkGravity;
    
    
    else if( GameCanvas.isAutoScrollMode()) {
        
    	if(anim == 55) accelY= 592;
        else accelY= 592;
    
    }
    
    else if( sliding) {
        
    	accelX= speedX > 0? -512 : 512;
        
        if( rightHeld) accelX+= 592;
        else if( leftHeld) accelX-= 592;
        
        accelY= 0;
    }
    
    else accelY= 58 << 4;

            // Steering while in the air
            if( anim == 13 || anim == 10) {
                
            	// Only anims 13 and 10 steer in the air, and their ±512 replaces any accelX set
            	// above.
            	if( leftHeld) 
            		accelX= -512;
            	
            	else if( rightHeld) 
            		accelX= 512;
            }

}
    
private void steerOnArc() {
 
   speedY= 0;
   
    // Pull towards the arc's center line
    int angle= findAngleIndex(( GameCanvas.abs(posX - arcCenterX) << 8) / 80);
    // Example: an angle index of 45 gives 4096 * 45 / 90 = 2048 toward the center.
    accelX= 4096 * ((posX > arcCenterX) ? -1 : 1) * angle/ 90;
    
    if( rightHeld) accelX+= 592;
    
    else if( leftHeld) accelX-= 592;
    
}

/**
 * Works like steerOnGround with no gravity: friction of 512 opposes motion, keys add ±592, and
 * vertical speed and acceleration are zero.
 */
private void steerSwerve() {
    
	int result;
	
	if((result= GameCanvas.signOf(speedX)) > 0 && rightHeld || result < 0 && leftHeld)
        facingLeft= (result < 0);

    accelX= (speedX == 0)? 0: -result * 512;
    if(rightHeld) accelX+= 592;
    else if(leftHeld) accelX-= 592;

    accelY= 0;
    speedY= 0;

}
    

/**
 * X gets ±512 from keys plus 256 toward cameraOffset. Z gets ∓768 from up and down plus 384
 * against speedZ, so holding up while moving up gives -384.
 */
private void steerSpin() {
    
    int flow= 0;

    // Drift back towards the cruise speed
    int drift= (speedX != cameraOffset && attackTimer <= 0)? (speedX > cameraOffset? -256: 256): 0;
    
    if( leftHeld) flow= -512;
    else if( rightHeld) flow= 512;
    
    accelX= flow + drift;
    
    int lift= 0;
    int damping= speedZ == 0? 0: speedZ > 0? -384: 384;

    if( upHeld) lift= -768;
    else if( downHeld) lift= 768;

    accelZ= lift + damping;
    
}

private void readInputs(){
	
	// Each direction is true on the tick of the press or while held.
	leftHeld= GameCanvas.isKeyPressed( 36) || GameCanvas.isKeyHeld( 36);
	rightHeld= GameCanvas.isKeyPressed( 24) || GameCanvas.isKeyHeld( 24);
	upHeld= GameCanvas.isKeyPressed( 49) || GameCanvas.isKeyHeld( 49);
	downHeld=GameCanvas.isKeyPressed( 1 << 1) || GameCanvas.isKeyHeld(1 << 1);
	// Diagonal keys
	if(GameCanvas.isFreeMoveMode() || GameCanvas.isAutoScrollMode()) {
		// Key bits 8 and 11 add down plus left or down plus right, in free-move and auto-scroll
		// modes only.
		if((GameCanvas.isKeyPressed(1 << 8) || GameCanvas.isKeyHeld(1 << 8))) {
            downHeld = true;
            leftHeld = true;
        }
        if(GameCanvas.isKeyPressed(1 << 11) || GameCanvas.isKeyHeld(1 << 11)) {
            downHeld = true;
            rightHeld = true;
        }
	}
	// actionPressed is true only on the press tick, unlike the directions.
	actionPressed= GameCanvas.isKeyPressed( 786432);
	pushingForward= (leftHeld && facingLeft) || (rightHeld && !facingLeft);
   pushingBack= (leftHeld && !facingLeft) || (rightHeld && facingLeft);
}


private void clearInputs() {
    
	// downHeld is left as it was.
	leftHeld= rightHeld= upHeld= actionPressed= false;
	pushingForward= pushingBack= false;
}


/**
 * Action starts dash anim 63 at 21 pixels and locks the camera. With nothing moving or held,
 * canStep can switch to idle anim 61. Otherwise the pose follows up and down and applyAutoTurn
 * moves on the pressed axes.
 */
private void handleSwim(){
	
    if( actionPressed) {
                    
        cameraLocked= true;
        speedX= facingLeft? -5376 : 5376;
        playAnim(63, 61, false);
        return;
    }

    if( canStep()) playAnim(61, 61, true);
    
    else {
        
        if( pushingBack) 
            facingLeft= !facingLeft;
        
        if( upHeld) playAnim(59, 59, true);
        
        else if( downHeld) playAnim(60, 60, true);
        
        else playAnim(58, 58, true);
        

        // The speed is cleared before and after applyAutoTurn, so blocked axes (flags 512 and 1024)
        // end at zero whatever applyAutoTurn sets.
        if(!hasFlag( 512)) 
            speedX= 0;
                    
        applyAutoTurn(leftHeld || rightHeld, upHeld || downHeld);

        if(!hasFlag( 512)) 
            speedX= 0;
       
        if(!hasFlag( 1024)) 
            speedY= 0;
    }

}

/**
 * The anim picks at the top can be overridden by the jump, blocked, speed-up and cap checks below.
 */
private void handleRunInput(){

	if( actionPressed) {
        playAnim( 18, 9, false);
        return;
    }
	
   if(speedX == 0)
       playAnim(8, 8, true);

   else if(!hasFlag( 2048)) {
       playAnim(10, 10, true);
   }

   else if(isAtLedge() && hasFlag( 512)) {
	   playAnim(6, 6, true);
   }
   
   // Jump: -5376 (21 pixels up), sound 5, plus arcJumpKick's sideways push on arcs.
   if(upHeld && hasFlag( 2048)) {
       playAnim(13, 13, true);
       speedY= -5376;
       GameCanvas.playSound(5, 1, true);
       arcJumpKick();
       return;
   }

   // Blocked or at the level's edge
   else if(!hasFlag( 512) || box[0] <= 0 || box[2] >= canvas.mapPixelWidths[2] - 1) {

       // Blocked or at layer 2's edge: walking pose if a key is held, standing pose otherwise, and
       // speedX becomes zero.
       if( rightHeld || leftHeld)
           playAnim(9, 9, true);

       else playAnim(8, 8, true);

        speedX= 0;
        return;
    }

   // Walking at 8 pixels or more (2048) and not moving away switches to run anim 22 at 8 pixels.
   if( anim == 9 && GameCanvas.abs(speedX) >= (1 << 11) && !isMovingAway()) {
       playAnim(22, 22, true);
       speedX= facingLeft? -(2 << 10): 2 * 1024;
       return;
   }
   
   else if( anim == 22 && GameCanvas.abs( speedX) >= (3 << 10) && hasFlag(4194304) &&
           movingDownhill) {
       // Anim 22 at 12 pixels or more going downhill on a segment becomes anim 24 at 18 pixels
       // (4608).
       playAnim(24, 24, true);
       speedX= facingLeft? -(18 * 256): 9 * 512;
       return;
   }
   
   // Keep the speed within limits off slopes
   if(arcMode == -1 && (!hasFlag(4194304) ||
           canvas.edgeData[slopeIndex *5 + 4] == 0 || canvas.edgeData[slopeIndex *5 + 4] == 3)) {
       // Off arcs and off sloped segments, right speeds are held between 4 and 12 pixels and left
       // speeds between -12 and -4.
       if( rightHeld && speedX > 0) {
           speedX= GameCanvas.clamp(speedX, 4 << 8, 12 << 8);
           return;
       }
       
       if( leftHeld && speedX < 0) {
           speedX= GameCanvas.clamp(speedX, -3072, -1024);
       }
   }

}

/**
 * False while anything moves or is held. Otherwise it places the bounds getBounds gives for id 61
 * at the current position and needs special tiles under all four corners.
 */
private boolean canStep()
{

    if( speedX != 0 || speedY != 0 || accelX != 0 || accelY != 0 ||
            upHeld || downHeld || leftHeld ||
            rightHeld) return false;

    int[] bbox = new int[4];

    // Copy bbox from frame
    flipMode= facingLeft? 1: 0;
    // This also sets the inherited flipMode field as a side effect.
    sprite.getBounds(bbox, 61, 0, flipMode);

    int ubX= posX;
    int ubY= posY;

    bbox[0]+= ubX;
    bbox[2]+= ubX;

    bbox[1]+= ubY;
    bbox[3]+= ubY;

    // All four corners must be on special tiles
    if( GameCanvas.isSpecialTile( canvas.getTileAtPixel(bbox[0], bbox[1])) && 
        GameCanvas.isSpecialTile( canvas.getTileAtPixel(bbox[2], bbox[1])) && 
        GameCanvas.isSpecialTile( canvas.getTileAtPixel(bbox[0], bbox[3])) && 
        GameCanvas.isSpecialTile( canvas.getTileAtPixel(bbox[2], bbox[3]))) return true;

    return false;
}

/**
 * Vertical motion is held at zero until the dash anim ends; the player then goes idle or swims
 * depending on speedX.
 */
private void handleDash() {
    
	if( isAnimFinished()) {
        
		if( speedX == 0)
            playAnim(61, 61, true);
        
		else playAnim(58, 58, true);
    }
    
	else accelY= speedY= 0;
}

/**
 * Action dashes like handleSwim. A forward push swims at 3 pixels (768); up or down sets ±3 pixels
 * vertically, and up returns before down is checked.
 */
private void handleIdle(){
    
	if( actionPressed) {
                    
        cameraLocked= true;
        speedX= facingLeft? -5376 : 5376;
        playAnim(63, 61, false);
        return;
    }

	if( pushingBack)
        facingLeft= !facingLeft;
	
	else if(pushingForward) {
		speedX= facingLeft ? -768 : 768;
            playAnim(58, 58, true);
    }

    if( upHeld) {
    	speedY= -768;
        playAnim(59, 59, true);
        return;
    }
    
	if(downHeld) {
		speedY= 768;
        playAnim(60, 60, true);
    }
}


/**
 * When airborne, anim 10 starts. Otherwise the standing pose (6 at a ledge, 8 elsewhere) is set
 * first and may then be replaced by a turn, jump or walk.
 */
private void handleWalkInput(){
	 
	 if( actionPressed) {
        playAnim(18, 8, false);
        return;
    }
	
    if(!hasFlag( 2048)) {
        playAnim(10, 10, true);
        return;
    }

    if( isAtLedge()) playAnim(6, 6, true);
    else playAnim(8, 8, true);

    // Turn back
    if( pushingBack) {
        
    	// Turning clears the inputs, so steering later this tick sees no keys.
    	facingLeft= !facingLeft;
        clearInputs();
        
    }
    
    else if(upHeld) {
        
    	playAnim(13, 13, true);
        speedY= -5376;
        GameCanvas.playSound(5, 1, true);
        arcJumpKick();
        return;
    }
    
   else if( pushingForward) {
	   
	   // Walking from rest starts at 4 pixels (1024).
	   if( speedX == 0) speedX= facingLeft? -1024: 1024;
	   playAnim(9, 9, true);
   }
    
}


/**
 * Landing while falling picks the pose from turnPending and pushingForward, then changes speed by
 * the ground under the player.
 */
private void handleLanding() {

	if( hasFlag( 2048) && speedY > 0) {

        if( turnPending) playAnim( 16, 8, true);

        else if( pushingForward) playAnim(9, 9, true);

        else playAnim(8, 8, true);

        if( hasFlag(4194304)) {

            if( canvas.edgeData[slopeIndex *5 + 4] == 1 ||
                canvas.edgeData[slopeIndex *5 + 4] == 2) {

                // On segment types 1 and 2, speed is set to ±1536 (6 pixels) toward the downhill
                // side as movingDownhill defines it, and input is blocked for three ticks.
                speedX= canvas.edgeData[slopeIndex* 5 + 1] < canvas.edgeData[slopeIndex* 5
                        + 3]? 1 * 1024 + (1 << 9): -(1 * 1024 + (1 << 9));
                inputCooldown= 3;
                return;
            }
        }

        // Reduce speed
        else if(!leftHeld && !rightHeld) {

            // Off segments with no key held, speed under 9 pixels (2304) stops; faster speeds lose
            // 2304 per tick.
            if( GameCanvas.abs(speedX) < (9 * 1024 / 4))
                speedX= 0;
            
            else speedX-= speedX > 0 ? 18 * 128 : -(18 * 128);
        }
    }

    // Pull back onto the edge below the right side
    else if( speedY > 0 && !GameCanvas.isSpecialTile( canvas.getTileAtPixel(
                box[2], box[3] + 1))) {

        // While falling with the bottom-right corner not over a special tile, counts pixels
        // leftward until one is and shifts subX, in 1/256 pixels, back by that many.
        int count= 0;
        while(!GameCanvas.isSpecialTile( canvas.getTileAtPixel( box[2] - count, box[3] + 1))) count++;
        subX-= count << 8;
        targetX = subX >> 8;
        return;
    }

    // Same for the left side
    else if( speedY > 0 && !GameCanvas.isSpecialTile( canvas.getTileAtPixel( box[0], box[3] + 1))) {

        int count= 0;
        while(!GameCanvas.isSpecialTile( canvas.getTileAtPixel( box[0] + count, box[3] + 1))) count++;
        subX+= count << 8;
        targetX = subX >> 8;
        return;
    }

    else if(!hasFlag( 512)) {
        speedX= 0;
        return;
    }
    
    else {
	if( leftHeld) facingLeft= true;
	if( rightHeld) facingLeft= false;
    }
	
}
    

private void handlePartnerFollow(){
	
    if( anim == 5) {

        // Up starts a hop at -18 pixels (4608) with sound 5.
        if( upHeld) { playAnim( 7, 7, true);
        GameCanvas.playSound(5, 1, true);
        fallSpeed = -(18 << 8); fallOffset= 0; }
    }

    // Hop until back at the partner's top
    else if( anim == 7) {

        // Each tick adds gravity of 928 to the hop speed and the speed to the offset; the hop ends
        // once the offset is back at zero or below the top.
        fallSpeed+= 58 << 4;
        fallOffset+= fallSpeed;

        if( fallOffset >= 0) {
            playAnim(5, 5, true);
            fallOffset = fallSpeed = 0;
        }
    }

    // fallOffset >> 8 converts the 1/256 offset to pixels above partnerSprite's top edge.
    setPosition(partnerSprite.posX, partnerSprite.box[1] + (fallOffset >> 8));
}


/**
 * The order below matters because each step can return early.
 */
private void handleSlide(){
	
    // While landed, the slide runs at a fixed 20 pixels (5 << 10).
    if( landed) 
    	speedX= facingLeft ? -(5<<10) : 5<< 10;

    if(!hasFlag( 2048)) {

        speedY= 0;
        
        // In the air, vertical speed is zeroed. Leaving ground sample type 2 turns slide anims 23
        // to 25 into 27 and stops the handler.
        if( groundSamples[0] != 2) {

            if( anim >= 23 && anim <= 25)
                playAnim(27, 27, true);

            return;
        }
    }
    
    else if( anim == 35) playAnim(23, 23, true);

    // Bounce
    if( hasFlag( 8192)) {

        // A bounce picks trick 30 or 31 at random, resets the hand to anim 0, jumps at 21 pixels
        // and consumes flag 8192.
        if( anim >= 23 && anim <= 25) {

            if(GameCanvas.randomRange(0, 1) == 0)
                playAnim(30, 27, true);

            else playAnim(31, 27, true);

            handSprite.playAnim(0, 1, false);
        }

        speedY= -5376;
        setFlag( 8192, false);
        return;
    }

    // Up jumps at 21 pixels; pushing back also turns and stops horizontal motion, and slide anims
    // 23 to 25 jump as trick 15.
    if( upHeld) {

    	if( pushingBack) {
    		
    		facingLeft = !facingLeft;
    		speedX= 0;
    		playAnim(13, 13, true);
    	}

    	else if( anim >= 23 && anim <= 25)
    		playAnim(15, 15, true);
        
    	else playAnim(13, 13, true);
    	GameCanvas.playSound(5, 1, true);
        speedY= -5376;
        arcJumpKick();
        return;
    }

    else if(!hasFlag( 512)) {
        playAnim(8, 8, true);
        speedX= 0;
        return;
    }
    
    // Below 8 pixels the slide ends as walking at exactly 8 pixels.
    if( GameCanvas.abs(speedX) < (1024 * 2)) {
    	
    	playAnim(9, 9, true);
        speedX= facingLeft? -(1024 * 2): 1024 * 2;
        return;
    }

    // Pick the slope pose
    if( hasFlag(4194304)) {

        // On a segment, anim 29 is kept, downhill picks 24 and uphill picks 25; off segments, 24
        // and 25 return to 23.
        if( anim == 29);
        
        else if( movingDownhill) {
            
        	if( anim == 23 || anim == 25) {
                playAnim(24, 24, true);
                return;
            }
        }
        
        else if( anim == 23 || anim == 24) {
        	playAnim(25, 25, true);
        	return;
        }
    }

    else if(anim == 24 || anim == 25) {
        playAnim(23, 23, true);
    }

    }

private void handleAirTrick(){

    // Gravity of 928 is set here, before steering runs this tick.
    accelY= 928;

    // Trick 31 forces 20 pixels of speed and sets GameCanvas.slowDown.
    if( anim == 31) {
        GameCanvas.slowDown= true;
        speedX= facingLeft? -5120: 5120;
    }

    // Landed: continue sliding with the slope's pose
    if( hasFlag( 2048)) {

        // Landing picks slide anim 24 or 25 from the segment's direction and the facing, or 23 off
        // segments.
        int next= 23;

        if( hasFlag( 4194304)) {

            if( canvas.edgeData[slopeIndex *5 + 1] < canvas.edgeData[slopeIndex *5 + 3])
                next= facingLeft? 25: 24;
            else next= facingLeft? 24: 25;
        }

        playAnim(next, next, true);
        speedY= 0;
        return;
    }

    if(!hasFlag( 512)) {
        playAnim(10, 10, true);
        speedX= 0;
    }
}

/**
 * params[4] selects: 0 clears inputs, 1 falls with 928 until grounded and then walks, 2 plays
 * non-looping anim 10.
 */
private void handleStance(){
	
    if( params[4] == 0) clearInputs();
    
    else if( params[4] == 1) {
    
    	if(!hasFlag( 2048)) {
    		accelY= 928;
    		return;
    	}

    	else handleWalkInput();
    	
    }

    else if( params[4] == 2) playAnim(10, 10, false);
}


private void handleSprint(){
	
		// Slots change only within 0 to rangeCount - 1.
		if( upHeld && row > 0) {
			// Lane changes come first, within rows 0 to rangeCount - 1; then a segment starts anim
			// 50 with speedZ stopped, then left or right pick 44 or 42, with left winning.
			playAnim(46, 46, true);
			return;
		}

		if( downHeld && row < rangeCount - 1) {
			playAnim( 48, 48, true);
			return;
		}

    if( hasFlag(4194304)) {
    	
    	speedZ= 0;
    	playAnim(50, 50, true);
    }
    
    else if( leftHeld || rightHeld) {

    	if( leftHeld)
    		playAnim( 44, 44, true);
        else
        	playAnim(42, 42, true);
    }
    
    else {
        
    	// Landing anims 40 and 41 return to 36 only once finished; that also sets the mount
    	// counter to 1 when secondaryActor is in state 4.
    	if(anim == 40 || anim == 41) {

            if( isAnimFinished()) {
                            
                playAnim(36, 36, true);
                
                if( secondaryActor != null && secondaryActor.state == 4)
                    player.params[0]= 1;
                    
            }

        }
        
    	else if(anim != 36) playAnim( 36, 36, true);
    }

 }

 private void handleLaneChange(){
	
	// Example: waitTicks 2 gives 2 then 1 (no change), 1 then 0 (speedZ cleared), and 0 then -1,
	// after which the lane logic runs from the fourth tick.
	if( waitTicks-- >= 0) {

		// Stop spinning
		if( waitTicks == 0) speedZ= 0;
	}
		
    else {
    
    	
    	if(hasFlag(4194304)) {
    		playAnim(50, 50, true);
    		return;
    	}
	       
	    else if( upHeld && row > 0) playAnim(46, 46, true);
	    else if( downHeld && row < rangeCount - 1) playAnim( 48, 48, true);
	    else if(speedZ == 0) playAnim( 36, 36, true);
	    
    }
    	
    }

 
 private void handleRampJump(){
		
		// speedX follows cameraOffset only while attackTimer is negative.
		if( attackTimer < 0)
			speedX= cameraOffset;

		speedZ= 0;
		
		// Only one trick per bounce: starting anim 55 disarms airTrickReady and resets the hand to
		// anim 0.
		if( airTrickReady && speedY < 0 && actionPressed) 	{ 
			
			playAnim(55, 38, true);
			if( rampAnim == 2) {}
			handSprite.playAnim(0, 1, false);
			airTrickReady = false;
		}

		// Landing picks anim 50 on a segment or 40 elsewhere, and only a landing off a segment
		// resets repeatCount.
		if(hasFlag( 2048)) {

	        speedY= 0;
	        airTrickReady = false;
	        
	        if( hasFlag(4194304))
	            playAnim(50, 50, true);
	        
	        else {

	        	playAnim(40, 40, true);
	        	repeatCount= 0;
	        }
	    }

	}

 private void handleRamp(){
	 
	// The player moves at the cruise speed and without depth motion.
	speedX= (cameraOffset);
	speedZ= 0;
		
	// Grounded without flag 32768 returns to anim 36.
	if(!hasFlag( 32768) && hasFlag(2048)) playAnim(36, 36, true);

    // A bounce consumes flag 8192, counts in repeatCount, arms airTrickReady and launches with
    // anim 38.
    if( hasFlag(8192)) {
    	
        setFlag( 8192, false);
        repeatCount+= 1;
        airTrickReady = true;
        
            playAnim(38, 38, true);
            // Example: unflipped with ramp anim 2 gives -(3072 * 10) / 10 = -3072; otherwise
            // -(3072 * 12) / 10 = -3686.
            speedY= -((flipped? 13 << 8: 12 << 8)* (rampAnim == 2? 10: 12))/10;
            return;
    }

 
 }

 /**
  * Up starts the non-looping rise anim 33, which updateByType turns into a jump when it finishes.
  */
 private void handleDuck(){
	
	 if( upHeld) {
    	
    	 playAnim(33, 33, false);
        return;    
     }
	    
	    if(!hasFlag( 512)) {

	        speedX= 0;
	    }
	}
   

final void startArc( int cx, int cy, int arcType, boolean goback) {

    arcCenterX= cx;
    arcCenterY= cy;
    arcMode= arcType;

    // Mode 0 only stores the center; startLaunch handles the swing itself.
    if( arcMode == 0) return;

    // Mode 1 starts only from slide anims 23 or 26. It begins at the bottom (angle 0 or 360) with
    // 16 pixels (4096) plus the current speed, one pixel to the side of the center line. Example:
    // speedX 1024 gives angle 0 and arcSpeed 5120.
    if( arcMode == 1) {
    	
        if( player.anim != 23 &&
            player.anim != 26) {

            onArc= false;
            return;
        }

        if(speedX > 0) {
        	arcAngle= 0;
            arcSpeed= 16 * 256 + speedX;
        }
        
        else {
        	arcAngle= 360;
            arcSpeed= speedX - 16 * 256;
        }
        
        speedX = speedY= 0;
        setPosition(arcCenterX + (1 * (arcSpeed > 0 ? 1 : -1)), arcCenterY + 80);
        onArc= true;
        horizonY= arcCenterY + 80 -50;
        return;
    }

    else if( goback) {
    	
    	 // With goback, mode 2 starts at 200 and others at 160, near the top, at 18 pixels in
    	 // opposite directions, with the facing reversed. Without goback, onArc stays false and
    	 // moveWithCollision handles entry.
    	 if(arcMode == 2){
         	arcAngle= 200;
             arcSpeed= 18 * 256;
         }
         
         else {
         	arcAngle= 160;
             arcSpeed= -( 18 * 256);
         }
    	
    	speedX = speedY= 0;
        playAnim(23, 23, true);
        placeOnArc( arcAngle);
        onArc= true;
        horizonY= arcCenterY + 80 -50;
        facingLeft = !facingLeft;
    }

    else onArc= false;
}

/**
 * Ends any arc or swing; updateByType then uses normal movement from the next tick.
 */
final void endArc(){
    arcMode= -1;
    onArc= false;
}


private void advanceArc() {

	// Gravity along the rim: below the top (angle under 180) speed falls by 480 per tick, and past
	// it rises by 480.
	if( arcAngle < 180) arcSpeed-= 480;
    else arcSpeed+= 480;
	
	// The step in degrees is the asin of |arcSpeed| / 80; angle keeps the old value for the
	// crossing test below.
	int angleIndex= findAngleIndex(GameCanvas.abs(arcSpeed)/ 80), angle= arcAngle;
   
    this.arcAngle+= angleIndex * (arcSpeed > 0? 1: -1);
    
    // Passing the bottom flips the direction
    if( arcSpeed > 0) {
        
    	// Crossing 180 in either direction toggles arcReversed. moveWithCollision uses it to decide
    	// on which side of the center re-entry is checked.
    	if( angle <= 180 && arcAngle > 180)
            arcReversed= !arcReversed;
    }
    
    else if( angle >= 180 && arcAngle < 180)
        arcReversed= !arcReversed;
    
    // The frame comes from arcFrame, and placeOnArc releases the player once the angle leaves 0 to
    // 360.
    anim= -1;
    frame= arcFrame( arcAngle);
    placeOnArc(arcAngle);
}


/**
 * Example: an angle index of 40 gives 256 * 10 = 2560, or 10 pixels toward the center.
 */
private void arcJumpKick() {

    if( arcMode >= 1)
    {
        int angleIndex= findAngleIndex(( GameCanvas.abs(posX
                - arcCenterX) << 8) / 80);
        // A jump on an arc gives a horizontal kick toward the center, 256 per 4 degrees off
        // center.
        speedX= (256 * (angleIndex >> 2)) * ((posX > arcCenterX) ? -1 : 1);
    }
}


/**
 * The current vertical speed becomes the swing speed. The player is placed 80 pixels to the
 * facing's opposite side at the center's height, which is angle 0 or 180 in placeOnArc.
 */
final void startLaunch( boolean faceLeft, int cx, int cy) {

    arcMode= 0;
    facingLeft= faceLeft;
    arcCenterX= cx;
    arcCenterY= cy;
    
    // Set angle and speed
    arcAngle= facingLeft ? 180 : 0;
    speedX= 0;
    arcSpeed= speedY;

    setPosition(arcCenterX + (facingLeft? 80: -80), arcCenterY);
    
}

private void updateLaunch() {
    
	// Pushing in the facing direction adds one pixel to the swing speed each tick.
	if( (facingLeft && leftHeld) || (!facingLeft && rightHeld))
        arcSpeed+= (1 << 8);

    // The swing never slows below 1.5 pixels (384).
    if( arcSpeed < (3 << 7))
    	arcSpeed= (3 << 7);

    arcAngle+= (facingLeft ? -1 : 1) * findAngleIndex(arcSpeed/ 80);
    
    anim= -1;
    frame= launchFrame( arcAngle);
    placeOnArc(arcAngle);
}

/**
 * Swings use the lower half circle, x = cx - 80cos and y = cy + 80sin: 0 is left, 90 is the bottom
 * and 180 is right. Full arcs use x = cx + 80sin and y = cy + 80cos, so 0 is the bottom and 180
 * the top.
 */
private void placeOnArc( int angle) {

	if( arcMode == 0) {

        // Left the half circle: release
        if( angle < 0 || angle > 180) {
        
        	playAnim(11, 11, true);
        	
        	speedX = 0;
        	
            // The swing speed becomes upward speed on release; arcMode -1 ends the swing so
            // updateByType stops calling updateLaunch.
            speedY= -arcSpeed;
            arcMode= -1;
            
            if( angle < 0)
                setPosition(arcCenterX - 80, arcCenterY - ((80 * sinScaled(-angle)) >> 8));
            
            else if( angle > 180)
                setPosition(arcCenterX + 80, arcCenterY- ((80 * sinScaled(angle - 180)) >> 8));
        }
        
        else setPosition(arcCenterX - ((80 * cosScaled( angle)) >> 8), arcCenterY + ((80 * sinScaled(angle)) >> 8));
    }
    
    else if( arcMode >= 1) {
        
    	// Left the full circle: release
    	if( angle < 0 || angle > 360) {
            
    		// Leaving a full arc continues as slide anim 23 at the arc speed, one pixel above the
    		// bottom.
    		playAnim(23, 23, true);
            speedX= arcSpeed;
            speedY = 0;
        
            arcMode= -1;
           
            if( angle < 0)
                setPosition(arcCenterX - ((80 * sinScaled(-angle)) >> 8), arcCenterY+ 80-1);
            
            else setPosition(arcCenterX + ((80 * sinScaled(angle - 360)) >> 8), arcCenterY+ 80-1);
        }
        
        else setPosition(arcCenterX + ((80 * sinScaled(angle)) >> 8), (arcCenterY + ((80 * cosScaled(angle)) >> 8)));
        
    }

}


/**
 * Maps a half-circle angle to frames 56 to 62 through launchAngleBreaks, mirrored when facing left so
 * both directions share the frames.
 */
private int launchFrame( int angle) {
    
    if( facingLeft) angle= 180 - angle;
    
    // Example: angle 90 first falls below break 100 at index 3, giving frame 59.
    for(int i= 0; i < 7; i++)
        if( angle < launchAngleBreaks[i]) return 56 + i;

    return 62;
}


/**
 * Maps a full-circle angle to frames 76 to 88 through arcAngleBreaks, mirrored as 360 - angle when
 * facing left.
 */
private int arcFrame( int angle) {
    
    if( facingLeft) angle= 360 - angle;
    
    // Example: angle 200 facing right first falls below break 220 at index 7, giving frame 83.
    for( int i= 0; i < 13; i++)
        if( angle < arcAngleBreaks[i])
            return 76 + i;

    return 88;
}

/**
 * Folds 0 to 360 onto 0 to 90: above 180 it subtracts 180 and negates, and above 90 it mirrors.
 * Example: 250 gives -sinTable[70].
 */
private static int sinScaled( int target) {
    
	int sign= 1;
    
	if( target > 180) {
    
		target-= 180;
    sign= -1;
		}

    if( target > 90)
        target= 180- target;

    return sinTable[target] * sign;
}


private static int cosScaled( int target) {
    
	int sign= 1;
    
	// Negative strictly between 90 and 270. Example: 120 folds to 60 and gives -sqrt(65536 - sin60
	// squared), so its value follows GameCanvas.sqrt's rounding.
	if( target > 90 && target < 270) sign= -1;

    if( target > 180) target-= 180;

    if( target > 90) target= 180- target;
 
    if(target == -1) System.out.println( "\tAngle : " + target);

    return (GameCanvas.sqrt((1 << 16) - (sinTable[target] * sinTable[target]))) * sign;
}


/**
 * Inverse of sinTable by binary search over degrees 0 to 90. An exact match returns its index;
 * otherwise the result is b where the search stops, and a value above every entry gives 90.
 */
private static int findAngleIndex( int it) {
    
	int a= 0;
    int b= 90;
    int t;

    // Binary search in the table
    while(a < b) {

        t= (a+b) >> 1;

        if( sinTable[t] == it) return t;

        if( sinTable[t] < it)
            a= t + 1;
        
        else b= t - 1;
    }

        return b;
}



final void handleHurt( boolean sameDir, int damageType) {
   
	// Acts only when the hurt countdown is below zero. Restarting it at 27 ignores further hits
	// until updateByType counts it below zero again, 28 ticks later.
	if( params[5] < 0) {

    	params[5] = 27;
    	
        if( GameCanvas.isWalkMode()) {
            
        	setUpgrade(1, upgrades[1] - 1);
            if( frozen) return;

            playAnim(21, 21, false);
            // Example: damageType 1 pushes the player 12 pixels per tick left with facingLeft
            // false.
            speedX= -damageType * (3 << 10);
            facingLeft= damageType < 0;
        }

        else if( GameCanvas.isAutoScrollMode()) {
        	
        	// In auto-scroll, a same-direction hit costs slot 1 with anim 53. Other hits move the
        	// player a lane by speedZ's sign. Either way the player drops to Y 0, speedZ is
        	// reversed and waitTicks is set to 2.
        	setFlipped(false);

            if( sameDir) {
                
            	playAnim(53, 53, false);
                setUpgrade( 1, upgrades[1] - 1);
            }
            
            else {
                
            	if( speedZ > 0)
                    playAnim(46, 46, true);
                else 
                	playAnim(48, 48, true);
            }

            posY = speedY = 0;
            speedZ = -speedZ;
            waitTicks = 2;
        }
 
        else if(GameCanvas.isFreeMoveMode()) {

        	// In free-move, a hit costs slot 1; unless frozen or damageType is 26, both speeds
        	// reverse with anim 64.
        	setUpgrade(1, upgrades[1] - 1);
            if( frozen || damageType == 26) return;
            
            playAnim(64, 64, false);
            
            // Bounce back
            speedX= -(speedX);
            speedY= -(speedY);
            accelY= accelX= 0;
        }
    }
}


private void handleKnockout() {
    
    bubbleSprite.playAnim(1, 1, false);
    
	// Levels below 11 count rewards[3], clear the hurt countdown and go to game state 19; later
	// levels go to state 23.
	if( GameCanvas.levelIndex < 11) {

    	frozen= false;
        setFlag( 16384, false);
        GameCanvas.rewards[3]++;
        params[5] = 0;
        GameCanvas.setState(19);
    }

    else
        GameCanvas.setState(23);
}

final void show() { this.visible= true; }
final void hide() { this.visible= false; }

private void handleWalkHurt(){

	if( isAnimFinished()) playAnim(8, 8, true);
}


private void handleLand(){

    speedX= 0;

    // Anim 11 turns the player around and becomes anim 12 once falling, with horizontal speed held
    // at zero.
    if( speedY > 0 && anim == 11) {
        facingLeft= !facingLeft;
        playAnim(12, 12, true);
    }

    GameCanvas.setCameraFlags(true, true, true);
}


private void handleRunHurt(){

    speedX = cameraOffset;
    // Keeps the cruise speed. speedZ is cleared when waitTicks reaches exactly 0 on decrement, and
    // anim 36 returns when the hurt anim finishes.
    if(waitTicks-- == 0) speedZ = 0;

    if( isAnimFinished()) playAnim(36, 36, true);
}
/**
 * Anim 17 clears the flag 4096 that updateByType set this tick, and pickSteerMode gives it no
 * steering.
 */
private void handleWait(){
	
    setFlag( 4096, false);
}

private void handleStomp(){
	
    if( actionPressed) stompCount++;

    // Presses wear off every 6 ticks
    if((tickCounter++% 6) == 0) if( stompCount > 0) stompCount--;

    // More than three presses still counted free the player: anim 36 at cruise plus 5 pixels, and
    // targetSprite's params[0] becomes 2.
    if( stompCount > 3) {
        
    	playAnim(36, 36, true);
        speedX= cameraOffset + (5 << 8);
        targetSprite.params[0] = 2;
    }

    // The player is held at the target's X and at Y 0 on every tick of this handler.
    setPosition( targetSprite.posX, 0);
}
	
}
