/*
 * Simulates one player character each frame. update() steps a state machine driven by inputCode,
 * moves the character, applies the effects of pickups it touches and finds the obstacle it stands
 * on; overlaps() tests a Hitbox against the character's box. Positions and velocities are integer
 * pixels, and posY is at the character's feet. The class reads and writes shared GameCanvas state:
 * scroll speed and direction, lives, score, screen shake and loseLifeRequested. Timed pickup
 * effects are counted by effectTimer and all undone together by reset(). standingOn links the
 * player to the obstacle under its feet and is cleared when the collision pass runs without
 * finding contact.
 */
package unnamed;

import de.drarotia.GameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// player

public final class Player 
{
    /**
     * Height of the collision box above posY; half of it places the pickup test point at mid-body.
     */
    public static int hitHeight = 50;
    private static int hitWidth = 25;
    private static int slowSpeed = 3;
    private static int turnSpeed = 3;
    private static int jumpDuration = 20;
    private static int knockbackSpeed = 15;
    /**
     * Updates left in the falling state after a knockback.
     */
    private int jumpTimer = 0;
    private static int slideDuration = 20;
    private int slideTimer = 0;
    private static int baseSpeed = 5;
    private static int maxSpeed = 5;
    /**
     * Horizontal step per update while a direction is held; reset restores baseSpeed.
     */
    private int speed = 5;
    /**
     * scale moves one step per update toward targetScale and multiplies jumpVelocity on a ramp.
     * After SLOW sets targetScale to 0, a ramp launch gives velY 0 once scale has reached 0.
     */
    private int targetScale = 1;
    private int scale = 1;
    public boolean mirrored = false;
    public boolean flying  = false;
    public boolean stunned = false;
    private static int stunDuration = 150;
    /**
     * Overwritten with stunDuration (150) when a STUN pickup is taken.
     */
    private int stunTimer = 100;
    public int animFrame = 0;
    /**
     * -1 means no timed effect is running; it counts down once per update and reset runs when it
     * reaches 0.
     */
    public int effectTimer;
    private static int effectDuration = 60;
    /**
     * Added to the scroll speed in updateStateFromSpeed; SLOW replaces it with platformOffset
     * until reset restores defaultOffset.
     */
    private int baseOffset = -20;
    private int platformOffset = -8;
    private int defaultOffset = -20;
    /**
     * Negative y is upward, so this launches the player up the screen.
     */
    private int jumpVelocity = -36;
    private static int maxVerticalSpeed = 16;
    
    // player states
    private static int STATE_NONE = 0;
    private static int STATE_SLIDE = 1;
    private static int STATE_RECOVER = 2;
    private static int STATE_JUMP_RIGHT = 3;
    private static int STATE_JUMP_LEFT = 4;
    private static int STATE_STAND = 5;
    private static int STATE_RUN_RIGHT = 6;
    private static int STATE_RUN_LEFT = 7;
    private static int STATE_IDLE = 8;
    private static int STATE_STUNNED = 9;
    private static int STATE_FALLING = 10;
    
    /**
     * Holds a STATE_* code; setState clears animFrame only when the code actually changes.
     */
    public int state = STATE_NONE;
    /**
     * The obstacle under the player's feet, or null while airborne.
     */
    private Obstacle standingOn;
    private int velX, velY;
    public int posX, posY;
    private boolean facingRight = true;
    
    private GameCanvas game;
    /**
     * Key code compared with Canvas.LEFT, RIGHT, UP and DOWN; update reads it but never changes
     * it.
     */
    public int inputCode = 0;
    
    public final boolean isNotFalling()
    {
        if (state != STATE_FALLING) return true;
        return false;
    }
  
    public Player(GameCanvas p_game)
    {
        game = p_game;

        // Starts at the horizontal centre shifted left by res.randomInt(tileWidth/2), and at
        // mid-height.
        posX = game.res.screenWidth/2 - game.res.randomInt(game.tileWidth/2);
        posY = game.res.screenHeight/2;

        velX = 0;
        velY = 0;

        state = STATE_NONE;
        standingOn = null;
        effectTimer = -1;
    }
    
    /**
     * Restarting the animation only on a real change lets the same state be set every update
     * without freezing animFrame at 0.
     */
    private void setState(int newState)
    {
        if (state != newState)
        {
            state = newState;
            animFrame = 0;
        }
    }
    
    /**
     * Returns false in the running, standing, sliding and idle states even when standingOn is set;
     * otherwise true only if standingOn is non-null.
     */
    public final boolean isStandingOnObject()
    {
        if (state == STATE_RUN_LEFT ||
            state == STATE_RUN_RIGHT ||
            state == STATE_STAND ||
            state == STATE_SLIDE ||
            state == STATE_IDLE) return false;
            
        if (standingOn != null) return true;
        return false;
    }
    
    /**
     * For example, with scrollSpeed 4, velY becomes 4 + -20 = -16, or 4 + -8 = -4 on a platform;
     * with direction -1 a further |4 * -1| = 4 is added, giving -12.
     */
    public final void updateStateFromSpeed()
    {
        if (velX < -1)
          setState(STATE_RUN_LEFT);
        else if (velX > 1)
          setState(STATE_RUN_RIGHT);
        else
          setState(STATE_STAND);
        
        if (standingOn != null)
            if (standingOn.kind == Obstacle.KIND_PLATFORM)
                velY = game.scrollSpeed + platformOffset;
            else
                velY = game.scrollSpeed + baseOffset;
        else
            velY = game.scrollSpeed + baseOffset;
        
        if (game.direction < 0)
            velY += Math.abs(game.scrollSpeed * game.direction);
            
    }
    
    public final boolean isOnSpring()
    {
        if (standingOn != null && standingOn.kind == Obstacle.KIND_SPRING) return true;
        return false;
    }
    
    /**
     * The slide lasts slideDuration (20) updates; with 5 left it switches to RECOVER and shakes
     * the screen.
     */
    public final void startSlide()
    {
        setState(STATE_SLIDE);
        slideTimer = slideDuration;
    }
    
    /**
     * Has no effect while flying. The player is pushed away from the hitbox, so a hitbox to the
     * right gives velX -15. velY becomes -15 and the fall lasts 20 updates.
     */
    public final void knockback(Hitbox h)
    {
        if (!flying)
        {
            if (h.x > posX)
            {
                setState(STATE_FALLING);
                velX = -knockbackSpeed;
            }
            else
            {
                setState(STATE_FALLING);
                velX = knockbackSpeed;
            }

            velY = -knockbackSpeed;
            jumpTimer = jumpDuration;
            stunned = false;
        }
    }
    
    /**
     * Does nothing while the game is not running. Otherwise it ends every timed effect at once,
     * whichever pickup started it.
     */
    public final void reset()
    {
        if (game.running == false)
            return;
            
        speed = baseSpeed;
        baseOffset = defaultOffset;
        mirrored = false;
        targetScale = 1;
        flying = false;
        game.setDirection(1);
    }

    /**
     * Returns false only when the normal branch finds the player outside the vertical play band;
     * every other path returns true.
     */
    public final boolean update(Vector obstacles)
    {
        int i;
        Obstacle o;
    
        // For example, 60 counts down to 0 over 60 updates and triggers reset; the timer then
        // stays at 0, so reset runs once.
        if (effectTimer > -1)
        {
            effectTimer--;
            if (effectTimer == 0)
            {
                reset();
            }
        }
    
        // Slide and recover pin posY to the obstacle and skip movement and the collision pass
        // entirely.
        if (state == STATE_SLIDE || state == STATE_RECOVER)
        {
            if (standingOn != null)
            {
                posY = standingOn.y;
                
                slideTimer--;
                if (slideTimer == 5)
                {
                    setState(STATE_RECOVER);
                    game.startShake(20);
                }
                if (slideTimer <= 0)
                {
                    // When the slide ends, the obstacle is turned into KIND_NONE so it no longer
                    // supports anyone.
                    if (standingOn.kind != Obstacle.KIND_NONE)
                        standingOn.setKind(Obstacle.KIND_NONE);
                    setState(STATE_IDLE);
                }
            }
            else
                setState(STATE_IDLE);
            return true;
        }
        else if (state == STATE_FALLING)
        {
            // The compound assignment truncates back to int: 15 becomes 12, then 10, 8, 6, 5, 4,
            // 3, 2, 1 and 0.
            velX /= 1.2; // decelerate
            // Gravity adds 2 per update, capped at maxVerticalSpeed (16).
            velY += 2; // gravity
            if (velY > maxVerticalSpeed) velY = maxVerticalSpeed;
            
            posY += velY;
            posX += velX;
            jumpTimer--;
            if (jumpTimer <= 0)
            {
                setState(STATE_IDLE);
            }
            standingOn = null;
            return true;
        }
        else if (state == STATE_STUNNED)
        {
            // left and right steer horizontally, up and down vertically
            if ((mirrored && inputCode == Canvas.RIGHT) ||
                (!mirrored && inputCode == Canvas.LEFT))
               velX--;
            else if ((mirrored && inputCode == Canvas.LEFT) ||
                     (!mirrored && inputCode == Canvas.RIGHT))
                velX++;
            else
                velX /= 1.5;
                
            // Up and down steer vertically; mirrored swaps them just as it swaps left and right.
            if ((mirrored && inputCode == Canvas.UP) ||
                (!mirrored && inputCode == Canvas.DOWN))
                velY++;
            else if ((mirrored && inputCode == Canvas.DOWN) ||
                     (!mirrored && inputCode == Canvas.UP))
                velY--;
            else
                velY /= 1.5;
                    
            // The stun lasts stunDuration updates; during the last 20, facingRight flips every
            // update.
            stunTimer--;
            if (stunTimer <= 0)
            {
                facingRight = true;
                stunned = false;
                setState(STATE_IDLE);
            }
            else if (stunTimer <= 20)
                facingRight = !facingRight;
              
            posX += velX;
            posY += velY;
        }
        else
        {    
            // mirrored swaps the meaning of the left and right keys.
            if ((mirrored && inputCode == Canvas.RIGHT) ||
                (!mirrored && inputCode == Canvas.LEFT))
            {
                velX = -speed;
                // Moving left on the ground gives RUN_LEFT, and on an obstacle gives JUMP_LEFT.
                if (velX < 0)
                    if (standingOn == null)
                        setState(STATE_RUN_LEFT);
                    else
                        setState(STATE_JUMP_LEFT);
            }
            else if ((mirrored && inputCode == Canvas.LEFT) ||
                     (!mirrored && inputCode == Canvas.RIGHT))
            {
                velX = speed;
                if (velX > 0)
                    if (standingOn == null)
                       setState(STATE_RUN_RIGHT);
                    else
                       setState(STATE_JUMP_RIGHT);
            }
            else
            {
                // With no key held, velX halves each update, for example 5, 2, 1, then 0, and the
                // state becomes IDLE in the air or NONE on an obstacle.
                velX /= 2;
                if (velX > -1 && velX < 1)
                {
                     velX = 0;
                     if (standingOn == null)
                       setState(STATE_IDLE);
                     else
                       setState(STATE_NONE);
                }
            }

            // if on something
            if (standingOn != null)
            {
                // The game's loseLifeRequested flag is set on every update spent standing on an
                // obstacle.
                game.loseLifeRequested = true;

                if (standingOn.kind == Obstacle.KIND_WALL_LEFT)
                {
                    // Walls push sideways by half the speed in integer division, for example 5 / 2
                    // = 2.
                    velX -= speed / 2;
                }
                else if (standingOn.kind == Obstacle.KIND_WALL_RIGHT)
                {
                    velX += speed / 2;
                }
                else if (standingOn.kind == Obstacle.KIND_BLOCK)  /* dissolve */
                {
                    // A block dissolves into KIND_NONE once its timer, 15 after randomizeKind, has
                    // been counted down by updates spent standing on it.
                    standingOn.timer--;
                    if (standingOn.timer <= 0)
                        standingOn.setKind(Obstacle.KIND_NONE);
                }
                else if (standingOn.kind == Obstacle.KIND_RAMP)
                {
                    standingOn.timer--;
                    if (standingOn.timer <= 0)
                    {
                        // A ramp launches the player with jumpVelocity scaled by scale, then is
                        // removed.
                        velY = jumpVelocity * scale;
                        standingOn.setKind(Obstacle.KIND_NONE);
                    }
                }
            }

            if (standingOn != null)
            {
                // Integer halving on a platform, for example velX 5 moves 2 pixels.
                if (standingOn.kind == Obstacle.KIND_PLATFORM)
                    posX += velX/2; // slower moving platform
                else
                    posX += velX;
                    
                posY = standingOn.y;
            }
            else
            {
                posX += velX;
                // Airborne: gravity adds 2 per update, and velY is capped at 16 before it is
                // applied.
                velY += 2;
                if (velY > 0)
                {
                    if (velX < -1)
                        setState(STATE_RUN_LEFT);
                    else if (velX > 1)
                        setState(STATE_RUN_RIGHT);
                    else
                        setState(STATE_IDLE);
                }
                else
                {
                    if (velX < -1)
                        setState(STATE_RUN_LEFT);
                    else if (velX > 1)
                        setState(STATE_RUN_RIGHT);
                    else
                        setState(STATE_STAND);
                }
                
                if (velY > maxVerticalSpeed) velY = maxVerticalSpeed;
                posY += velY;
            }

            // Being more than a tile below the screen or above its top ends the update with false,
            // and the scale step below is skipped.
            if (posY > game.res.screenHeight + game.tileHeight || posY < -game.tileHeight)
                return false;
                
            if (targetScale > scale)
                scale++;
            else if (targetScale < scale)
                scale--;
        }
        
        // check for collisions
        if (state != STATE_FALLING)
            for (i = 0; i < obstacles.size(); i++)
            {
                // The obstacle list may contain null entries, which are skipped; this pass runs
                // only for the stunned and normal states, since the other states returned earlier.
                o = (Obstacle) obstacles.elementAt(i);

                if (o != null && o.pickup != null)
                {
                    // pickup area: centred on the obstacle, half a tile above it
                    int pickupLeft = o.x + game.tileWidth / 2 - Pickup.width / 2;
                    // Pickup.width is used for both offsets; with tile 32 x 32 and an obstacle at
                    // (100, 200), the box spans x 104 to 128 and y 172 to 196, tested against posX
                    // and posY - 25.
                    int pickupTop = o.y - game.tileHeight / 2 - Pickup.width / 2;
                    int playerMiddleY = posY - hitHeight / 2;

                    if (posX >= pickupLeft && posX <= pickupLeft + Pickup.width &&
                        playerMiddleY >= pickupTop && playerMiddleY <= pickupTop + Pickup.height)
                    {
                        // DUPLICATE adds a player through the game; NOTHING has no effect, but
                        // both are still reset below.
                        int type = o.pickup.type;

                        if (type == Pickup.TYPE_DUPLICATE)
                            game.addPlayer();
                        else if (type != Pickup.TYPE_NOTHING)
                        {
                            if (type == Pickup.TYPE_FLY)
                            {
                                flying = true;
                            }
                            else if (type == Pickup.TYPE_MIRROR)
                            {
                                mirrored = true;
                                effectTimer = effectDuration;
                            }
                            else if (type == Pickup.TYPE_STUN)
                            {
                                // Stun launches the player upward and switches to steering;
                                // landing checks are skipped while stunned is true.
                                stunned = true;
                                stunTimer = stunDuration;
                                velY = jumpVelocity;
                                setState(STATE_STUNNED);
                            }
                            else if (type == Pickup.TYPE_EXTRA_LIFE)
                            {
                                game.lives++;
                            }
                            else if (type == Pickup.TYPE_COIN_100)
                            {
                                game.addScore(100);
                            }
                            else if (type == Pickup.TYPE_COIN_150)
                            {
                                game.addScore(150);
                            }
                            else if (type == Pickup.TYPE_COIN_300)
                            {
                                game.addScore(300);
                            }
                            else if (type != Pickup.TYPE_BONUS)
                            {
                                if (type == Pickup.TYPE_REVERSE)
                                {
                                    game.setDirection(-1);
                                    effectTimer = effectDuration;
                                }
                                else if (type == Pickup.TYPE_SLOW)
                                {
                                    // Slow: speed drops to 3, the scroll offset becomes -8 and
                                    // scale shrinks toward 0 until the effect ends.
                                    speed = slowSpeed;
                                    baseOffset = platformOffset;
                                    effectTimer = effectDuration;
                                    targetScale = 0;
                                }
                                else if (type == Pickup.TYPE_FAST)
                                {
                                    game.setDirection(2);
                                    effectTimer = effectDuration;
                                }
                                else if (type == Pickup.TYPE_STOP)
                                {
                                    game.setDirection(0);
                                    effectTimer = effectDuration;
                                }
                            }
                        }
                        
                        // Clearing the type stops it from triggering again on later updates while
                        // the player stays inside the box.
                        o.pickup.resetType();
                    }
                }

                // Landing is only possible when not stunned and when velY is 0 or positive; the
                // contact zone is one tile wide and reaches from the obstacle's top to 20 pixels
                // below it.
                if (stunned == false && o != null)
                    if (velY >= 0)
                        if (o.kind != Obstacle.KIND_NONE)
                            if (posX >= o.x && posX <= o.x + game.tileWidth && posY >= o.y && posY <= o.y + 20)
                            {
                                if (o.kind == Obstacle.KIND_SPIKE)
                                {
                                    // A spike never becomes standingOn; it only recomputes the
                                    // state and velY, and standingOn keeps its previous value
                                    // because the method returns below.
                                    updateStateFromSpeed();
                                }
                                else if (o.kind == Obstacle.KIND_BLINK)
                                {
                                    // A blink obstacle supports the player only while its timer is
                                    // positive.
                                    if (o.timer > 0)
                                        standingOn = o;
                                    else
                                        standingOn = null;
                                }
                                else
                                {
                                    if (standingOn == null)
                                    {
                                        // Landing on a platform from the air resets the state to
                                        // NONE.
                                        if (o.kind == Obstacle.KIND_PLATFORM)
                                            setState(STATE_NONE);
                                    }
                                    standingOn = o;
                                    posY = standingOn.y;
                                }
                                
                                // The first obstacle that matches ends the pass; later ones are
                                // not checked.
                                return true;
                            }
            }
        
        // No contact this update, so the player is treated as airborne.
        standingOn = null;
        return true;
    }
    
    /**
     * The player's box spans posX - 12 to posX + 13 and posY - 50 to posY, edges included; only
     * the hitbox's centre is tested, for example (110, 210) for a box at (100, 200).
     */
    public final boolean overlaps(Hitbox h)
    {
        int hitboxCenterX, hitboxCenterY;
        int playerCenterX, playerCenterY;
        
        hitboxCenterX = h.x + (h.width / 2);
        hitboxCenterY = h.y + (h.height / 2);

        playerCenterX = posX - (hitWidth / 2);
        playerCenterY = posY - hitHeight;
        
        if (hitboxCenterX >= playerCenterX && hitboxCenterX <= playerCenterX + hitWidth)
            if (hitboxCenterY >= playerCenterY && hitboxCenterY <= playerCenterY + hitHeight)
                return true;
                
        return false;
    }
}
