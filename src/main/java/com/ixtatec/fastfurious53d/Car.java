/*
 * Simulates one racing car per instance: driver or AI input, steering, throttle and braking,
 * following a node-based track, ground contact with suspension, car-to-car impacts, drift scoring,
 * and drawing the body and its particles. Each tick reads the keys or runs the AI, turning
 * steering into yawVel and throttle into velX/velZ. Each update traces four wheels over
 * world.terrain, applies wall pushes and the suspension spring, and commits the new position.
 * integrateRotation turns the angular velocities into pitch, roll and yaw, and updateTransform
 * rebuilds the M3G transform that update reads back for its wheel axes. All cars share the
 * MainCanvas passed in, which holds input, race time, trig helpers and race counters, and the AI
 * reads the player car at world.players[0]. A slot is prepared by reset, setTrack and then
 * placeOnTrack or spawnAt, and spawnAt itself runs tick and update to settle the car.
 */
package com.ixtatec.fastfurious53d;

import javax.microedition.m3g.Transform;

/**
 * One object per car slot, reused across races: init allocates the pooled objects once, and reset
 * clears every value for a new race.
 */
final class Car {

    //  Identity
    public MainCanvas world;
    public int dustTimer;                    //  countdown between dust puffs
    public int particleBudget;               //  particle emission budget, drained over time
    public Particle[] particles = new Particle[10];     //  particle effect pool
    public CarAppearance view;
    /**
     * Pursuer cars use the chase modes in aiMode, never count laps in completeLap, and keep their
     * traction when hit, because the impulse code sets traction to 1024 only for non-pursuers.
     */
    public boolean isPursuer;
    public boolean isPlayer;
    public boolean braking;
    /**
     * For the player, the milliseconds the brake key has been held, counted back down when
     * released; for AI cars, a 1000 ms window set on a corner brake, during which accelerateAi
     * keeps using the faster approach to top speed.
     */
    public int brakeTimer;
    public boolean reversing;
    public boolean reverseDirection;         //  drives the track in the opposite direction
    public boolean goingBackward;            //  moving against the track direction
    public boolean onAltTrack;
    /**
     * A disabled car skips update, collide and render, and tick stops right after updateDirections
     * with gapToPlayer set to Integer.MIN_VALUE.
     */
    public boolean disabled;
    private boolean behindCamera;            //  car is behind the camera and is not drawn
    private boolean usingAltLine;            //  following the alternative racing line
    private int laneSwitchTimer;
    /**
     * Negative while the brake key is held, as -(1 << brakeShift). While racing with neither brake
     * nor boost pressed it becomes a large positive value, which sends applyPlayerThrottle down
     * its throttle branch.
     */
    public int brakeForce;
    public int boostTime;
    /**
     * Milliseconds a boost lasts; boostTime counts down from this value in state 1.
     */
    public int boostDuration;
    /**
     * Milliseconds spent in the recharge state before boostState goes back to ready.
     */
    public int boostRecharge;
    public int boostState;                   //  0 = ready, 1 = boosting, 2 = recharging
    public int[] lapTimes;
    public int[] lapSpeeds;
    public int[] lapBests;
    public int[] lapDeltas;
    public int spare;
    /**
     * Front-wheel angle; steerPlayer relaxes it exponentially towards the requested lock, and
     * updateDirections adds it, times 8, to yaw to get the wheel heading.
     */
    private int steerAngle;
    public boolean driftMode;
    private boolean drifting;
    private int driftSteerInput;
    public int driftSpeed;                   //  speed along the direction of travel
    public int slopeDelta;                   //  ground height change used to slow down on slopes

    //  Physics state
    public int posX;
    /**
     * Positions are in world units: a track node coordinate shifted left by 4 gives this scale,
     * wheel traces use it shifted left by a further 8, and updateTransform divides by 256 for the
     * scene graph.
     */
    public int posZ;
    /**
     * Body height in the same units as posX; gravity lowers velY by 3584 per 1024 ms of frame
     * time.
     */
    public int height;
    /**
     * Each velocity moves its matching position by vel × ms >> 10 per frame, so a value of 1024
     * covers 1024 units in 1024 ms.
     */
    public int velX;
    public int velZ;
    public int velY;
    /**
     * pitch, roll and yaw lie on a 24-bit circle: the 2.1457672e-05 factor in updateTransform is
     * 360/2^24, so 16777216 is a full turn, and the trig helpers take the angle shifted right by
     * 8.
     */
    public int pitch;
    public int roll;
    public int yaw;
    /**
     * Added to their angles once per millisecond of frame time in integrateRotation.
     */
    public int pitchVel;
    public int rollVel;
    public int yawVel;
    /**
     * Forward speed copied from forwardVel in tick; prevSpeed holds the previous tick's value so
     * tick can tell a skid that has just started.
     */
    public int speed;
    public int prevSpeed;
    private int maxSpeedReached;
    public int groundContacts;               //  wheels pressed into the ground
    private int prevWheelsOnTrack;
    private int prevGroundHeight;
    /**
     * Manhattan distance to the camera, refreshed in integrateRotation; render culls beyond 25000
     * and updates the shadow mesh only within 8000.
     */
    public int cameraDistance;
    /**
     * Rotation part of the last built transform in 16.16 fixed point, refreshed at the start of
     * every update.
     */
    private int[] matrix;
    /**
     * Out-parameter of computeWheelOffset, holding the x offset, z offset and base height of one
     * wheel.
     */
    private int[] tmpPos;
    /**
     * One trace result per wheel: position in the shifted wheel scale with posY holding the
     * negated z, the surface height, and the surface triangle, which is -1 when the wheel is off
     * the surface.
     */
    public HitResult[] wheels;
    private HitResult tmpWheel;              //  temp HitResult used in collision corrections
    private HitResult scratchWheel;
    public int lastContactTime;
    public int stuckTime;                    //  time with wheels pressed into the ground

    //  Score
    public long totalScore;
    public long driftScore;
    public long driftStart;
    public long driftEnd;
    public long comboLevel;
    public long multiplier;
    public long comboExpire;
    public long comboWindow;
    public long maxMultiplier;
    public long driftEndDelay;
    public long contactGrace;
    private int[] wheelCompression;          //  per-wheel compression depth
    public int traction;                     //  set to 1024 on impact, reduces steering while it decays
    /**
     * Race time up to which drift scoring stays suspended after a wall hit; isDriftScoring
     * requires it to be in the past.
     */
    public long lastHitTime;

    //  Track data
    public short[] trackNodes;               //  node array [x, z, heading, surface, link]
    public short[] activeTrack;              //  node array currently being followed
    public short[] altTrack;                 //  alternative node array
    public int nodeCount;
    /**
     * Node the car last passed; each tick, scanTrackForward and scanTrackBackward move it by at
     * most one node.
     */
    public int trackIndex;
    public int lapsCompleted;
    public int nodesAhead;                   //  nodes the player car is ahead of this car
    /**
     * Stays -1 from init until reset assigns a role. In accelerateAi, each role above 1 lowers the
     * AI top speed by an eighth of targetSpeed outside mode 2.
     */
    public int role;
    /**
     * 0 while racing; once scanTrackForward records the finishing order here, both track scans
     * stop updating the car's position on the track.
     */
    public int finishPlace;
    /**
     * Node difference to the player car, wrapped into half a lap either way.
     */
    public int gapToPlayer;
    /**
     * Index of this car in world.cars; findCarAhead scans the slots on either side of it.
     */
    public int gridSlot;
    public int laneId;                       //  scene lane whose nearby objects are drawn
    public int offsetY;                      //  how far the scenery tiles stand below the horizon
    public int skyColour;                    //  colour of the band above the scenery tiles

    //  AI state
    public int targetSpeed;
    /**
     * Rate of the throttle's exponential approach to the target speed: decay(-(ms × steerResponse)
     * >> 8) is the part of the gap that remains, so larger values close it faster.
     */
    public int steerResponse;
    /**
     * Scales the side tyre friction and the player's steering limit; update restores it from
     * prevBrakeStrength outside mode 2.
     */
    public int brakeStrength;
    public int baseTopSpeed;
    public int prevBrakeStrength;
    /**
     * Gain of the roll response to sideways acceleration in applyBodyLean; 128 out of 256 gives
     * half.
     */
    public int damping;
    /**
     * Running average of forward speed, 7/8 old and 1/8 new each tick; accelerateAi compares it
     * with targetSpeed >> 5 to decide that an AI car is stuck.
     */
    public int smoothedSpeed;
    /**
     * Positive while an AI car backs up. It counts down through zero to -4000, where the stuck
     * test runs and may set it again.
     */
    public int reverseCountdown;
    public int slideDrift;                   //  smoothed velocity along the track direction
    /**
     * Milliseconds since render last drew the car near the camera; collide ignores a pair when
     * both cars have been dormant for more than 2000 ms.
     */
    public int dormantTime;
    public int idleTime;
    public int auxCounter;
    /**
     * Chase state: 0 follows the track, 1 waits until the player is within 8 nodes, 2 and 3 aim a
     * quarter turn off the track heading and brake, 4 brakes without steering, 5 and 6 line up
     * with the player's lateral offset, 7 aims straight at the player, 8 lets a sliding pursuer
     * coast, and 9 brakes.
     */
    public int aiMode;
    public int modeTimer;
    private int peakSpeed;
    /**
     * Damage from pursuer hits on the player; reaching 89600 switches the game to the takedown
     * state.
     */
    public int takedownDamage;
    public int backwardSteps;
    /**
     * Signed sideways distance from the followed line; the AI compares it between cars to decide
     * which side to pass or block.
     */
    private int lateralOffset;
    /**
     * Extra heading added to the AI's wanted heading; approachSteerOffset slews it towards a
     * target by 2 per ms.
     */
    public int steerOffset;
    public int segmentProgress;
    public Transform transform;
    private int segDirX;
    private int segDirZ;
    /**
     * Heading to aim for, on a 16-bit circle of 65536 per turn, with the same quarter-turn offset
     * as yaw once updateTrackPosition has run.
     */
    private int targetHeading;
    /**
     * Heading change between the current node and a node two or more ahead, wrapped to ±32768;
     * accelerateAi brakes when it is large at high speed.
     */
    private int curvature;
    /**
     * Signed distance from the active line; updateTravelDirection flips its sign while the car
     * runs against the track.
     */
    private int lineOffset;
    /**
     * Projection of the car's offset from the next node onto the segment direction, before the >>
     * 10 scaling; it stays positive until the next node is passed.
     */
    private int distToNext;
    private int prevVelX;
    private int prevVelZ;
    /**
     * Unit vectors from yaw with a 14-bit fraction: forward, and right at a quarter turn from it.
     */
    public int forwardX;
    public int forwardZ;
    public int rightX;
    public int rightZ;
    public int forwardVel;
    private int lateralVel;
    private int prevLateralVel;
    /**
     * Heading of the front wheels on the 16-bit circle; sideX/sideZ point across them and carry
     * the side friction.
     */
    private int wheelHeading;
    private int sideX;
    private int sideZ;
    /**
     * 4-bit value passed to view.render, chosen per frame from the direction of the light.
     */
    public int renderFlags;
    private boolean defaultBraking;
    private int[] aiTarget;                  //  scratch for AI steering helpers

    //  Car-to-car collision scratch
    private int gapA;
    private int gapB;
    private int gapC;
    private int gapD;
    private int extentX;
    private int extentY;
    private int extentZ;
    /**
     * Used to share collision impulses: each car's change is scaled by the other car's mass, so
     * the lighter car moves more.
     */
    public int mass;
    /**
     * Relative travel this frame, projected on this car's two box axes (A, B) and the other car's
     * two (C, D); collide subtracts it from each gap so that a contact within this frame is
     * caught.
     */
    private int closingA;
    private int closingB;
    private int closingC;
    private int closingD;
    private int deltaX;
    private int deltaZ;
    /**
     * Centre-to-centre offset projected on the same four axes; the sign tells on which side of the
     * box the other car lies.
     */
    private int offsetA;
    private int offsetB;
    private int offsetC;
    private int offsetD;
    /**
     * Contact normal and contact point from the contact helpers, read by resolveCollision and
     * exchangeMomentum.
     */
    private int normalX;
    private int normalZ;
    private int contactX;
    private int contactZ;
    /**
     * Gap and closing distance on the chosen axis; resolveCollision turns them into overlap and
     * slack.
     */
    private int contactDepth;
    private int contactSpeed;
    /**
     * Divisor for the player's side friction; steerPlayer sets it from the engine data before
     * applyPlayerThrottle uses it in the same tick.
     */
    private int sideGripDivisor;
    private int steerHoldTime;
    private int hitCooldown;
    /**
     * Counted down in tick; a positive value ends a pursuer's ramming mode 7.
     */
    private int cooldown;
    public boolean hitFlag;                  //  stunt rotation in progress
    /**
     * Rotation accumulated during a stunt on the pitch and yaw axes; a full turn on either ends
     * the stunt.
     */
    public int crashPitchAcc;
    public int crashYawAcc;
    /**
     * Band of the displayed speed from updateSpeedTier, from 0 to 5.
     */
    public int speedTier;
    public int displayTier;

    /**
     * tick and reset use view, which stays null until reset creates it, so a new car needs reset
     * before its first frame.
     */
    public Car(MainCanvas world)
    {
		this.world = world;
		init();
    }

    /**
     * Allocates everything the frame code reuses, so steady driving does not create objects.
     */
    private void init()
    {
		// -1 marks a slot that has not yet been given a role by reset.
		this.role = -1;
		
		matrix = new int[16];
		wheels = new HitResult[4];
		wheelCompression = new int[4];
		tmpPos = new int[3];
		aiTarget = new int[3];
		scratchWheel = null;
		lapTimes = null;
		lapSpeeds = null;
		lapBests = null;
		lapDeltas = null;
		view = null;
		
		// Every particle is made here; spawnParticle only recycles these ten.
		for (int i = 0; i < 10; i++)
		{
			particles[i] = new Particle();
		}
		tmpWheel = new HitResult();
		transform = new Transform();
		for(int i = 0; i < 4; i++)
		{
			wheels[i] = new HitResult();
		}
    }

    /**
     * Initialise or reinitialise this car slot for a new race.
     */
    public void reset(int aRole) {
        // The appearance is created once per slot and kept across races; only release drops it.
        if (view == null) view = new CarAppearance(world, world.renderer, this);
        role   = aRole;
        finishPlace = 0;

        //  Geometry / path
        trackNodes  = null;
        nodeCount = 0;
        activeTrack = null;
        altTrack     = null;

        //  Boolean state flags
        isPursuer  = false;
        isPlayer = false;
        hitCooldown     = 0;
        cooldown   = 0;
        braking    = false;
        reversing  = false;
        reverseDirection = false;
        goingBackward = false;
        onAltTrack = false;
        disabled    = false;
        behindCamera   = false;
        usingAltLine   = false;
        laneSwitchTimer = 0;

        //  Brake / boost
        brakeForce    = 0;
        boostTime     = 0;
        boostDuration = 0;
        boostRecharge = 0;
        boostState    = 0;

        //  Lap arrays — allocate on first use
        if (lapTimes  == null) lapTimes  = new int[5];
        if (lapSpeeds  == null) lapSpeeds  = new int[5];
        if (lapBests    == null) lapBests    = new int[5];
        if (lapDeltas == null) lapDeltas = new int[5];
        steerAngle = 0;

        //  Physics — position, velocity, angles
        height = 0;  posZ = 0;  posX = 0;
        velY = 0;  velZ = 0;  velX = 0;
        yaw  = 0;  roll  = 0;  pitch  = 0;
        yawVel  = 0;  rollVel  = 0;  pitchVel  = 0;
        speed    = 0;
        prevSpeed = 0;
        maxSpeedReached = 0;
        groundContacts  = 0;
        prevWheelsOnTrack = 0;
        prevGroundHeight  = 0;
        cameraDistance = 0;
        traction    = 0;
        lastHitTime = 0L;
        trackIndex = 0;
        backwardSteps = 0;
        lapsCompleted  = 0;
        nodesAhead = 0;
        gapToPlayer = 0;
        gridSlot = 0;

        //  AI properties
        targetSpeed = 14000;  baseTopSpeed = 14000;
        steerResponse     = 100;
        brakeStrength   = 85;  prevBrakeStrength = 85;
        damping    = 128;
        // Starting the average at full target speed stops the stuck test in accelerateAi from
        // seeing a slow car on the first frames and backing up at the start.
        smoothedSpeed = targetSpeed;
        reverseCountdown      = 0;
        slideDrift    = 0;
        dormantTime    = 0;
        idleTime      = 0;
        aiMode         = 0;
        modeTimer     = 0;
        peakSpeed     = 0;
        lateralOffset = 0;
        steerOffset   = 0;
        segmentProgress = 0;
        segDirX = 0; segDirZ = 0; targetHeading = 0; curvature = 0;
        lineOffset = 0; distToNext = 0; prevVelX = 0; prevVelZ = 0;
        forwardX  = 0; forwardZ  = 0;
        rightX = 0; rightZ = 0;
        forwardVel = 0;
        lateralVel = 0; prevLateralVel = 0; wheelHeading = 0; sideX = 0; sideZ = 0;
        defaultBraking = false;

        //  Collision scratch
        gapA = 0; gapB = 0; gapC = 0; gapD = 0;
        extentX = 0; extentY = 0; extentZ  = 0;
        closingA = 0; closingB = 0; closingC = 0; closingD = 0;
        deltaX = 0; deltaZ = 0;
        offsetA = 0; offsetB = 0; offsetC = 0; offsetD = 0;
        normalX = 0; normalZ = 0;
        contactX = 0; contactZ = 0;
        contactDepth = 0; contactSpeed = 0;

        //  Stunt
        hitFlag = false;  crashPitchAcc = 0; crashYawAcc = 0;

        brakeTimer      = 0;
        auxCounter      = 0;
        particleBudget  = 0;
        dustTimer       = 0;
        sideGripDivisor = 0;
        steerHoldTime   = 0;
        // The default mass; with two default cars the impulse divisor in the collision code is
        // 224.
        mass            = 112;
        driftMode       = false;
        driftSpeed      = 0;
        slopeDelta      = 0;
        driftSteerInput = 0;
        drifting        = false;
        stuckTime       = 0;
        takedownDamage  = 0;

        //  Scoring
        totalScore      = 0L;
        driftScore      = 0L;
        driftStart      = 0L;
        // The multiplier starts at 1 because updateDriftScore multiplies elapsed drift time by it.
        driftEnd = 0L;   multiplier  = 1L;  comboExpire = 0L;
        comboWindow          = 0L;  maxMultiplier  = 0L;  comboLevel  = 0L;

        //  Particles
        for (int i = 0; i < 10; i++) particles[i].life = 0;

        lastContactTime = 0;

        if (scratchWheel == null) scratchWheel = new HitResult();
    }

    /** Set the primary centre-line trackNodes for this car. */
    public void setTrack(short[] trackNodes, int nodeCount, int role) {
        this.trackNodes = trackNodes; this.nodeCount = nodeCount;
    }

    /** Release heavyweight resources between sessions. */
    public void release() 
	{
        if(matrix != null)
		{
			matrix = null;
		}
        if(wheels != null)
		{
			wheels = null;
		}
        if(wheelCompression != null)
		{
			wheelCompression = null;
		}
        if(tmpPos != null)
		{
			tmpPos = null;
		}
        if(aiTarget != null)
		{
			aiTarget = null;
		}
        if(scratchWheel != null)
		{
			scratchWheel = null;
		}
        if(view != null)
		{
			view = null;
		}
        if(lapTimes != null)
		{
			lapTimes = null;
		}
		if(lapSpeeds != null)
		{
			lapSpeeds = null;
		}
		if(lapBests != null)
		{
			lapBests = null;
		}
		if(lapDeltas != null)
		{
			lapDeltas = null;
		}
    }

    // ═════════════════════════════════════════════════════════
    //  TRACK PLACEMENT
    // ═════════════════════════════════════════════════════════

    /** Face the car along its nearest track node. */
    public void placeOnTrack() {
        // Clearing the wheel traces first stops old surface data from guiding the next trace.
        wheels[0].reset(); wheels[1].reset(); wheels[2].reset(); wheels[3].reset();
        trackIndex = nearestTrackNode();
        // The node heading is a 16-bit angle: adding 16384 turns it a quarter, and shifting by 8
        // moves it onto the 24-bit yaw circle. A heading of 0 gives yaw 4194304, a quarter of the
        // 16777216 full turn.
        yaw = ((((trackNodes[trackIndex * 5 + 2] & 0xFFFF) + 16384)) << 8);
    }

    /** Put all four wheels on the given node and sample the ground height. */
    private void placeWheels(int node) {
        wheels[0].triangle  = trackNodes[node * 5 + 3];
        wheels[0].posX  = trackNodes[node * 5 + 0] << 12;
        wheels[0].posY  = -trackNodes[node * 5 + 1] << 12;
        wheels[1].triangle  = trackNodes[node * 5 + 3];
        wheels[1].posX  = trackNodes[node * 5 + 0] << 12;
        wheels[1].posY  = -trackNodes[node * 5 + 1] << 12;
        wheels[2].triangle  = trackNodes[node * 5 + 3];
        wheels[2].posX  = trackNodes[node * 5 + 0] << 12;
        wheels[2].posY  = -trackNodes[node * 5 + 1] << 12;
        wheels[3].triangle  = trackNodes[node * 5 + 3];
        wheels[3].posX  = trackNodes[node * 5 + 0] << 12;
        wheels[3].posY  = -trackNodes[node * 5 + 1] << 12;
        // Only wheel 0 is traced; the other three take its height, since all four sit on the same
        // node centre.
        world.terrain.refreshHeight(wheels[0]);
        wheels[1].height = wheels[0].height; wheels[2].height = wheels[0].height; wheels[3].height = wheels[0].height;
        slopeDelta  = 0;
    }

    /** Snap the car to the given segment, letting physics settle on the surface. */
    public void spawnAt(int node) {
        // Position and yaw are left as they are, so callers set posX, posZ and yaw before calling.
        placeWheels(node);
        height   = wheels[0].height >> 8;
        prevGroundHeight     = height;
        groundContacts   = 0;
        pitch  = 0; roll  = 0; pitchVel  = 0;
        rollVel = 0; yawVel = 0; velX = 0; velZ = 0; velY = 0;
        slideDrift  = 0;

        //  Run physics ticks so the suspension settles on the ground
        tick(100, MainCanvas.WALL_PUSH);
        update(100, MainCanvas.WALL_PUSH);

        //  Clear any velocity that accumulated during the settle ticks
        pitchVel  = 0; rollVel = 0; yawVel  = 0;
        velX  = 0; velZ  = 0; velY  = 0;
        // Re-basing prevGroundHeight removes the drop of the first pass from the spring's
        // ground-velocity term in the second.
        prevGroundHeight     = height;

        tick(100, MainCanvas.WALL_PUSH);
        update(100, MainCanvas.WALL_PUSH);

        pitchVel  = 0; rollVel = 0; yawVel  = 0;
        velX  = 0; velZ  = 0; velY  = 0;
        slopeDelta  = 0;
    }
	
    // ═════════════════════════════════════════════════════════
    //  WHEEL BOUNCE RESOLUTION
    // ═════════════════════════════════════════════════════════

    /**
     * Push the player car away from walls between its wheels and respawn it
     * when it stays stuck for too long.
     */
    private void resolveWheelBounce(int ms) {
        // Only the player car runs this wall check and respawn.
        if (!isPlayer) return;

        // Forward unit vector with a 14-bit fraction, the same as forwardX/forwardZ.
        int dx = -world.sin(yaw >> 8);
        int dz = -world.cos(yaw >> 8);
        int result = 0;

        // tmpWheel starts as a copy of wheel 0 and is traced towards wheel 1; if the trace ends
        // anywhere else, a wall lies between the two wheels.
        tmpWheel.posX = wheels[0].posX; tmpWheel.posY = wheels[0].posY; tmpWheel.height = wheels[0].height;
        tmpWheel.triangle = wheels[0].triangle;
        world.terrain.moveAlongSurface(wheels[1].posX, wheels[1].posY, tmpWheel);
        if (tmpWheel.posX != wheels[1].posX || tmpWheel.posY != wheels[1].posY) {
            // The push is ±10 × ms in the forward direction (>> 14 removes the unit-vector scale).
            // Bits 1/2/4/8 in result record which pair was blocked, but only "nonzero" is used
            // here.
            velX -= dx * 10 * ms >> 14;
            velZ -= dz * 10 * ms >> 14;
            result = 1;
        }

        tmpWheel.posX = wheels[2].posX; tmpWheel.posY = wheels[2].posY; tmpWheel.height = wheels[2].height;
        tmpWheel.triangle = wheels[2].triangle;
        world.terrain.moveAlongSurface(wheels[3].posX, wheels[3].posY, tmpWheel);
        if (tmpWheel.posX != wheels[3].posX || tmpWheel.posY != wheels[3].posY) {
            velX += dx * 10 * ms >> 14;
            velZ += dz * 10 * ms >> 14;
            result |= 2;
        }

        tmpWheel.posX = wheels[0].posX; tmpWheel.posY = wheels[0].posY; tmpWheel.height = wheels[0].height;
        tmpWheel.triangle = wheels[0].triangle;
        // The side pairs (0 to 2, 1 to 3) push along (dz, -dx), which is at a right angle to the
        // forward vector.
        world.terrain.moveAlongSurface(wheels[2].posX, wheels[2].posY, tmpWheel);
        if (tmpWheel.posX != wheels[2].posX || tmpWheel.posY != wheels[2].posY) {
            velX += dz * 10 * ms >> 14;
            velZ += -dx * 10 * ms >> 14;
            result |= 4;
        }

        tmpWheel.posX = wheels[1].posX; tmpWheel.posY = wheels[1].posY; tmpWheel.height = wheels[1].height;
        tmpWheel.triangle = wheels[1].triangle;
        world.terrain.moveAlongSurface(wheels[3].posX, wheels[3].posY, tmpWheel);
        if (tmpWheel.posX != wheels[3].posX || tmpWheel.posY != wheels[3].posY) {
            velX -= dz * 10 * ms >> 14;
            velZ -= -dx * 10 * ms >> 14;
            result |= 8;
        }

        // world.wallTime builds up over consecutive frames with a blocked pair, and one clear
        // frame sets it back to 0.
        if (result != 0) {
            world.wallTime += ms;
            if (world.wallTime > 4000) {
                // The respawn builds yaw as placeOnTrack() does. The timer is cleared first, since
                // spawnAt() runs update() again and the node may still be blocked.
                world.wallTime = 0;
                posX = trackNodes[trackIndex * 5 + 0] << 4;
                posZ = trackNodes[trackIndex * 5 + 1] << 4;
                yaw = ((trackNodes[trackIndex * 5 + 2] & 0xFFFF) + 16384) << 8;
                spawnAt(trackIndex);
            }
        } else {
            world.wallTime = 0;
        }
    }

    // ═════════════════════════════════════════════════════════
    //  MAIN UPDATE — 4-wheel suspension + ground contact
    // ═════════════════════════════════════════════════════════

    /**
     * Per-frame ground update: wheel placement, wall pushes,
     * suspension and positional integration.
     * @param ms  elapsed milliseconds since last frame
     * @param wallPush  wall push strength
     */
    public void update(int ms, int wallPush) {
		// A disabled car keeps its position, contacts and transform unchanged.
		if(disabled) return;

		// The transform is the one from the last updateTransform, so the wheel axes lag by one
		// build of the transform.
		transform.get(world.renderer.cameraMatrix);
		for(int i = 0; i < 16; i++)
		{
			matrix[i] = (int)(world.renderer.cameraMatrix[i] * 65536.0f);
		}
		// These rotation entries serve as the car's length and width axes in 16.16 fixed point;
		// computeWheelOffset combines them with the body ranges.
		int lenX = matrix[8];
		int lenZ = -matrix[10];
		int lenY = -matrix[6];
		int widX = matrix[0];
		int widZ = -matrix[2];
		int widY = matrix[4];
		// An upright car samples wheels 70 below the body. When matrix[5] is negative, (matrix[5]
		// >> 16) is -1 for any value from -65536 to -1, so the clearance becomes 70 + 350 = 420.
		int clearance = 70;
		if (matrix[5] < 0)
		{
			clearance = 70 + (matrix[5] >> 16) * -350;
		}
		int offX = 0;
		int offZ = 0;
		int offY = 0;
		int heightSum = 0;
		int penetrating = 0;
		int wheelsOnTrack = 0;
		// The predicted position uses velocity × ms >> 10. For example, velX 2048 over 100 ms
		// moves posX by 200.
		int x = this.posX + (velX * ms >> 10);
		int z = this.posZ + (velZ * ms >> 10);
		// Wheels are done in order 0 to 3, and each one's wall push changes velX/velZ before the
		// next wheel is placed.
		for (int wheel = 0; wheel < 4; wheel++)
		{
			tmpPos[0] = offX;
			tmpPos[1] = offZ;
			tmpPos[2] = offY;
			computeWheelOffset(wheel, clearance, lenX, lenZ, lenY, widX, widZ, widY, ms);
			offX = tmpPos[0];
			offZ = tmpPos[1];
			offY = tmpPos[2];
			// Compression is cleared first so that a wheel off the surface reports 0 to the torque
			// sums and to the wheel drawing.
			wheelCompression[wheel] = 0;
			int wx = x + offX;
			int wz = z + offZ;
			// The wheel result keeps its previous position and triangle, so moveAlongSurface
			// traces from where the wheel was last frame to the new point.
			world.terrain.moveAlongSurface(wx << 8, -wz << 8, wheels[wheel]);
			// Triangle -1 means the wheel left the surface, so it adds nothing to the height sum,
			// the contact count or the wall push.
			if (wheels[wheel].triangle != -1)
			{
				int ground = wheels[wheel].height >> 8;
				// A wheel whose base is below the ground is penetrating, and its depth drives the
				// suspension torques.
				if (offY < ground)
				{
					penetrating++;
					wheelCompression[wheel] = ground - offY;
				}
				wheelsOnTrack++;
				heightSum += ground;
				// The difference between the requested and the traced wheel position is the wall
				// penetration. The code pushes velocity back by (d >> 6) × wallPush >> 8; with
				// wallPush 655 and d 6400 the push is 100 × 655 >> 8 = 255.
				int dx = (wx << 8) - wheels[wheel].posX;
				int dy = (wz << 8) + wheels[wheel].posY;

				int dvx = (dx >> 6) * wallPush >> 8;
				int dvy = (dy >> 6) * wallPush >> 8;
				velX -= dvx;
				velZ -= dvy;
				if (dvx != 0 || dvy != 0)
				{
					if (speed > 1000)
					{
						spawnParticle(1, 250, 2000, wheels[wheel].posX >> 8, -wheels[wheel].posY >> 8, height + 135);
					}
					int hitVol = (dvx * dvx + dvy * dvy) >> 13;
					if (hitVol > 1000)
					{
						applyCrashScore(hitVol, null);
					}
					// Wall contact suspends drift scoring for contactGrace ms and resets the drift
					// multiplier to 1.
					lastHitTime = world.raceTime + contactGrace; 
					multiplier = 1L;
				}
				// The same push that slowed the car can also spin it, through the wheel's lever
				// arm.
				applyWheelImpulse(wheel, dvx, dvy, offX, offZ);
			}
			// The prediction is rebuilt from the pushed velocity so that the next wheel sees the
			// corrected path.
			x = this.posX + (velX * ms >> 10);
			z = this.posZ + (velZ * ms >> 10);
		}
		// stuckTime is capped at 100000 so that a long scrape cannot overflow it.
		if(penetrating > 0)
		{
			stuckTime += ms;
			if(stuckTime > 100000) stuckTime = 100000;
		}
		else
		{
			stuckTime = 0;
		}
		
		// Camera shake restarts only if the previous contact was over 100 ms ago, so a long scrape
		// does not reset it every frame.
		if(isPlayer && penetrating > 0)
		{
			if(lastContactTime < world.raceTime - 100)
			{
				world.hitShake = 1000;
			}
			world.hitShakePhase = 0;
			world.hitFlash = true;
			world.onPlayerHit();
			lastContactTime = world.raceTime;
		}
		
		// Outside mode 2, speed and grip are restored every frame, so changes made during a tick
		// last only one frame.
		if(world.raceSettings.mode != 2)
		{
			targetSpeed = baseTopSpeed;
			brakeStrength = prevBrakeStrength;
		}
		// The position is committed only after every wheel has been traced and pushed.
		this.posX = x;
		this.posZ = z;
        // During a stunt the suspension is skipped, and updateStunt moves height instead.
        if (!hitFlag) updateSuspension(ms, wallPush, wheelsOnTrack, penetrating, heightSum);
        updateTransform();
        resolveWheelBounce(ms);
    }

	/**
	 * Suspension spring, gravity, flip recovery and body lean from
	 * the wheels' compression.
	 */
	private void updateSuspension(int ms, int wallPush, int wheelsOnTrack, int penetrating, int groundHeight) {
		// Height and velY change here only when all four wheels are on a surface; otherwise they
		// keep their values.
		if (wheelsOnTrack == 4)
		{
			// The parameter arrives as the sum of four wheel heights; shifting by 2 makes it the
			// average.
			groundHeight >>= 2;
			int sink = 16;
			// matrix[5] is the up axis's vertical part in 16.16, so below 32768 the car is tilted
			// past about 60 degrees. The body is then held 200 above the ground instead of 16
			// below it.
			if (matrix[5] < 32768)
			{
				//  car is upside down
				sink = -200;
				// While flipped, the car loses 8% of its horizontal speed per frame and the input
				// is cleared, so the player cannot drive it.
				velX = (int) (velX * 0.92F);
				velZ = (int) (velZ * 0.92F);
				world.keys = 0;
				world.flipTime += ms;
				// After 4 seconds upside down the car is put back on its current node with yaw
				// unchanged. The method returns because spawnAt has already run a full update.
				if (world.flipTime > 4000)
				{
					pitchVel = 0;
					pitch = 0;
					rollVel = 0;
					roll = 0;
					world.flipTime = 0;
					posX = trackNodes[trackIndex * 5 + 0] << 4;
					posZ = trackNodes[trackIndex * 5 + 1] << 4;
					spawnAt(trackIndex);
					return;
				}
			}
			else
			{
				world.flipTime = 0;
			}
			// The spring runs only when the previous frame also had four wheels down, because
			// prevGroundHeight must be a real average to give the ground's velocity.
			if (prevWheelsOnTrack == 4 && penetrating > 0)
			{
				// rise is the ground height change scaled by wallPush >> 6. It is treated as the
				// ground's vertical velocity, so the spring works on the height relative to moving
				// ground.
				int rise = (groundHeight - prevGroundHeight) * wallPush >> 6;
				if (driftMode && world.raceSettings.mode != 2)
				{
					slopeDelta = rise;
				}
				// The rest height sits 8 below the averaged ground; offset and relVel are kept
				// with 8 extra bits of precision.
				int rest = groundHeight - 8;
				int relVel = (velY - rise) << 8;
				int offset = (height - rest) << 8;
				// This uses a closed-form damped oscillator. The offset and the scaled velocity
				// are rotated by cos/sin of the angular frequency × ms and scaled by an
				// exponential decay, so the result stays stable for any frame length.
				int damped = ((relVel << 8) + offset * 78) / 1963;
				// The decay argument is capped at -1040384, which happens for frames longer than
				// 208 ms: 209 × -20000 >> 2 = -1045000.
				int decayArg = ms * -20000 >> 2;
				if (decayArg < -1040384)
				{
					decayArg = -1040384;
				}
				int decay = world.decayWide(decayArg);
				// The oscillation angle grows with ms; a 16 ms frame turns 80000 × 16 >> 10 =
				// 1250.
				int cos = world.cos(80000 * ms >> 10);
				int sin = world.sin(80000 * ms >> 10);
				int newOffset = decay * (offset * cos + damped * sin >> 16) >> 14;
				if (newOffset < -2500)
				{
					newOffset = -2500;
				}
				int newVel = -78 * newOffset + (1963 * decay >> 12) * (-offset * sin + damped * cos >> 18) >> 8;
				int nextHeight = (newOffset >> 8) + rest;
				int nextVelY = (newVel >> 8) + rise;
				// If the spring would pull the body down faster than free fall, free fall is used
				// instead, so the spring can push the car up but never pull it down.
				int fallHeight = height + (velY * ms >> 10) - (3584 * ms * ms >> 20);
				if (nextHeight < fallHeight)
				{
					height = fallHeight;
					velY -= 3584 * ms >> 10;
				}
				else
				{
					velY = nextVelY;
					height = nextHeight;
				}
				// The body may not sink below the ground minus sink; when it is held there, it
				// moves at least as fast as the ground.
				if (height < groundHeight - sink)
				{
					height = groundHeight - sink;
					if (velY < rise)
					{
						velY = rise;
					}
				}
			}
			else
			{
				// One penetrating wheel is not enough for the spring, so the body falls freely and
				// stops at the same floor.
				height += (velY * ms >> 10) - (3584 * ms * ms >> 20);
				velY -= 3584 * ms >> 10;
				if (height < groundHeight - sink)
				{
					height = groundHeight - sink;
				}
			}
		}
		prevWheelsOnTrack = wheelsOnTrack;
		prevGroundHeight = groundHeight;
		groundContacts = penetrating;

		// Wheels 0 and 1 share the +rangeX end and wheels 2 and 3 the other, so this sum is
		// end-to-end imbalance; the roll sum compares the +rangeY side (0, 2) with the other (1,
		// 3).
		int pitchTorque = wheelCompression[0] - wheelCompression[2] + (wheelCompression[1] - wheelCompression[3]);
		int rollTorque = wheelCompression[0] - wheelCompression[1] + (wheelCompression[2] - wheelCompression[3]);
		// Past an eighth of a turn (2097152 on the 24-bit circle) the torque signs flip, so lean
		// past that angle is pushed on further.
		if (Math.abs(pitch) > 2097152)
		{
			pitchVel -= pitchTorque * ms >> 2;
			if (Math.abs(roll) < 2097152)
			{
				rollVel -= rollTorque * ms >> 1;
			}
			else
			{
				rollVel += rollTorque * ms >> 1;
			}
		}
		else
		{
			pitchVel += pitchTorque * ms >> 2;
			if (Math.abs(roll) > 2097152)
			{
				rollVel -= rollTorque * ms >> 1;
			}
			else
			{
				rollVel += rollTorque * ms >> 1;
			}
		}
		// An upright car that is not pressed into the ground gets light damping and a ±3000 rate
		// clamp. A car still pressed into the ground is damped 20 and 15 times harder.
		if (matrix[5] > 0)
		{
			if (stuckTime <= 0)
			{
				pitchVel = pitchVel * world.decay(-ms * 2) >> 16;
				rollVel = rollVel * world.decay(-ms * 2) >> 16;
				if (rollVel > 3000)
				{
					rollVel = 3000;
				}
				else if (rollVel < -3000)
				{
					rollVel = -3000;
				}
				if (pitchVel > 3000)
				{
					pitchVel = 3000;
				}
				else if (pitchVel < -3000)
				{
					pitchVel = -3000;
				}
				return;
			}
			pitchVel = pitchVel * world.decay(-ms * 40) >> 16;
			rollVel = rollVel * world.decay(-ms * 30) >> 16;
		}
		else
		{
			// An upside-down car's rotation is damped in proportion to how many wheels press into
			// the ground.
			pitchVel = pitchVel * world.decay(-ms * 20 * penetrating) >> 16;
			rollVel = rollVel * world.decay(-ms * 10 * penetrating) >> 16;
		}
	}

	/**
	 * Offset of one wheel from the car centre, rotated by the car's orientation.
	 * Writes x, z and height into tmpPos.
	 */
	private void computeWheelOffset(int wheel, int clearance, int lenX, int lenZ, int lenY, int widX, int widZ, int widY, int ms) {
		// The wheel number picks the signs: 0 is (+length, +width), 1 (+, -), 2 (-, +), 3 (-, -).
		// The shift by 16 drops the 16.16 scale of the axes.
		int offX;
		int offZ;
		int shift;
        switch (wheel) {
            case 0:
				offX = lenX * view.getRangeX() + widX * view.getRangeY() >> 16;
				offZ = lenZ * view.getRangeX() + widZ * view.getRangeY() >> 16;
				shift = lenY * view.getRangeX() + widY * view.getRangeY() >> 16;
				break;
			case 1:
				offX = lenX * view.getRangeX() + widX * -view.getRangeY() >> 16;
				offZ = lenZ * view.getRangeX() + widZ * -view.getRangeY() >> 16;
				shift = lenY * view.getRangeX() + widY * -view.getRangeY() >> 16;
				break;
			case 2:
				offX = lenX * -view.getRangeX() + widX * view.getRangeY() >> 16;
				offZ = lenZ * -view.getRangeX() + widZ * view.getRangeY() >> 16;
				shift = lenY * -view.getRangeX() + widY * view.getRangeY() >> 16;
				break;
	    	default:
				offX = lenX * -view.getRangeX() + widX * -view.getRangeY() >> 16;
				offZ = lenZ * -view.getRangeX() + widZ * -view.getRangeY() >> 16;
				shift = lenY * -view.getRangeX() + widY * -view.getRangeY() >> 16;
				break;
        }
		// The wheel base height adds the body height minus the clearance and the vertical move
		// predicted for this frame.
		shift += (height - clearance) + (velY * ms >> 10);
        tmpPos[0] = offX;
        tmpPos[1] = offZ;
        tmpPos[2] = shift;
	}

	/**
	 * Turn a wheel's wall push into yaw rotation.
	 */
	private void applyWheelImpulse(int wheel, int dvx, int dvy, int dirX, int dirZ) {
		// The spin is the cross product of the push with the wheel's offset, times 30 with the
		// 14-bit fraction removed; for wheels 2 and 3 it is cut to an eighth.
		int spin = (dvy * dirX - dvx * dirZ) * 30 >> 14;
		if (wheel >= 2) spin >>= 3;
		int p1 = spin + yawVel;
		// With no push there is no contact, so traction and the stunt flag stay as they are.
		if ((dvx | dvy) == 0) return;
		boolean hit = false;
		// yawVel is only ever moved further towards p1, never reduced, and any nonzero result
		// knocks traction to 1024 for about a second of weakened counter-steer.
		if (p1 > 0) {
			hit = true;
			traction = 1024;
			if (groundContacts >= 0 && yawVel < p1) yawVel = p1;
		} else if (p1 < 0) {
			hit = true;
			traction = 1024;
			if (groundContacts >= 0 && yawVel > p1) yawVel = p1;
		}
		// A wall hit on any wheel ends a stunt in progress and clears its rotation totals.
		if (hitFlag && hit) {
			hitFlag = false;
			crashPitchAcc = 0;
			crashYawAcc = 0;
			world.stuntActive = false;
		}
	}

    // ═════════════════════════════════════════════════════════
    //  HELPERS
    // ═════════════════════════════════════════════════════════

    /** Return the track node index whose 2D centre is closest to the car. */
    private int nearestTrackNode() {
        // Returns 0 when nodeCount is 0. On a tie the earlier node wins, since only a strictly
        // smaller distance replaces the best.
        int best = 0, bestDist = 0x40000000;
        for (int c = 0; c < nodeCount; c++) {
            int exactX  = posX - (trackNodes[c * 5 + 0] << 4);
            int exactZ  = posZ - (trackNodes[c * 5 + 1] << 4);
            // Offsets are shifted back to node units before squaring, which keeps the square from
            // overflowing for large distances.
            int d  = (exactX >> 4) * (exactX >> 4) + (exactZ >> 4) * (exactZ >> 4);
            if (bestDist > d) { bestDist = d; best = c; }
        }
        return best;
    }

    private boolean isDriftScoring() {
        // A drift scores only while sliding sideways faster than 2000 and moving faster than 3500,
        // and only after the wall-hit grace period.
        return Math.abs(lateralVel) > 2000 && Math.abs(speed) > 3500 && lastHitTime < world.raceTime;
    }

    private boolean isAirborne() { return groundContacts == 0; }

    /**
     * A three-state machine: driftStart set means a drift is running, driftEnd set means a
     * finished drift waits to be banked, and 0 in both means idle. A value of 0 means no time has
     * been recorded.
     */
    private void updateDriftScore() {
        if (driftStart != 0L) {
            if (!isDriftScoring()) {
                driftEnd = world.raceTime + driftEndDelay;
                driftStart = 0L;
                return;
            }
            // Each call adds the elapsed milliseconds times the multiplier; 200 ms at multiplier 3
            // adds 600.
            driftScore += (world.raceTime - driftStart) * multiplier;
            driftStart = world.raceTime;
            // The multiplier rises by one, up to maxMultiplier, each time a combo window passes
            // while the drift continues.
            if (world.raceTime <= comboExpire) {
                return;
            }
            if (multiplier < maxMultiplier) {
                multiplier += 1L;
            }
            comboExpire = world.raceTime + comboWindow;
        } else if (isDriftScoring()) {
            driftStart = world.raceTime;
            comboExpire = world.raceTime + comboWindow;
        } else {
            // Banking waits driftEndDelay after the drift ends; a new drift started within that
            // delay takes the running branch instead, and the score keeps building.
            if (driftEnd == 0L || world.raceTime <= driftEnd) {
                return;
            }
            // The combo level follows from the total; 2000 ms at multiplier 2 gives 4000, so level
            // 3, and scaling by 6553/65536 (about a tenth) banks 399 into totalScore.
            if (driftScore >= 3000L) {
                comboLevel = 3L;
            } else if (driftScore >= 1500L) {
                comboLevel = 2L;
            } else if (driftScore >= 10L) {
                comboLevel = 1L;
            }
            driftScore = driftScore * 6553L >> 16;
            totalScore += driftScore;
            driftEnd = 0L;
            multiplier = 1L;
            comboExpire = 0L;
        }
    }

    // ═════════════════════════════════════════════════════════
    //  LOGIC TICK
    // ═════════════════════════════════════════════════════════

    public void tick(int ms, int wallPush) {
        // In mode 0, racing cars on the main track take their target speed from the engine data of
        // their trim.
        if (!isPursuer && !onAltTrack && world.raceSettings.mode == 0 && view.trim != null) {
            targetSpeed = view.assets.engines[view.trim.engineIndex].topSpeed;
        }
        if (world.raceSettings.mode == 2) {
            updateSpeedTier();
        }
        // The boost timers advance before any input is read, so a boost that runs out this frame
        // no longer counts.
        updateBoost(ms);
        for (int i = 0; i < 10; i++) {
            // A particle moves by vel × ms >> 11, and a life that would run out this frame frees
            // the slot at once.
            if (particles[i].life > ms) {
                particles[i].x += particles[i].velX * ms >> 11;
                particles[i].y += particles[i].velY * ms >> 11;
                particles[i].z += particles[i].velZ * ms >> 11;
                particles[i].life -= ms;
            } else {
                particles[i].life = 0;
            }
        }
        if (hitCooldown > 0) {
            hitCooldown -= ms;
        }
        if (cooldown > 0) {
            cooldown -= ms;
        }
        // Skid effects need at least two wheels down. A skid that has just started (below 1500
        // last tick) uses a rear wheel (2 or 3), a hard slide above 3500 uses any wheel, and slow
        // rolling between 500 and 3000 also throws a rear-wheel particle.
        if (isPlayer && groundContacts >= 2) {
            int wheel = 0;
            int intensity = 0;
            if (Math.abs(lateralVel) > 1500) {
                if (Math.abs(prevLateralVel) < 1500) {
                    intensity = 1;
                    wheel = (world.random() & 1) + 2;
                } else if (Math.abs(lateralVel) > 3500) {
                    intensity = 3;
                    wheel = world.random() & 3;
                } else {
                    intensity = 2;
                    wheel = (world.random() & 1) + 2;
                }
            } else if (speed > 500 && speed < 3000) {
                wheel = (world.random() & 1) + 2;
                intensity = prevSpeed > 500 && prevSpeed < 3000 ? 2 : 1;
            }
            // particleBudget throttles spawning: each spawn here adds 5 and time drains it, so a
            // new particle appears only once it is back at or below zero.
            if (particleBudget > 0) {
                particleBudget -= ms;
            }
            if (dustTimer > 0) {
                dustTimer -= ms;
            }
            if (intensity != 0) {
                if (particleBudget <= 0) {
                    int wx = wheels[wheel].posX >> 8;
                    int wz = -wheels[wheel].posY >> 8;
                    // The particle is placed two thirds of the way from the car centre to the
                    // chosen wheel, just above that wheel's ground height.
                    spawnParticle(0, 5, 2000, (posX + wx + wx) / 3, (posZ + wz + wz) / 3, (wheels[wheel].height >> 8) + 15);
                }
                if (dustTimer <= 0) {
                    dustTimer += 200;
                }
            }
        }
        // The direction vectors are refreshed before the disabled check, so even a disabled car
        // keeps current forward and lateral speeds.
        updateDirections();
        if (disabled) {
            gapToPlayer = Integer.MIN_VALUE;
            return;
        }
        modeTimer += ms;
        dormantTime += ms;
        idleTime += ms;
        // The wheel spin for drawing advances by forward speed, and the steering angle is mirrored
        // to the model.
        view.spinAngle += forwardVel;
        view.steerAngle = steerAngle;
        // Wheel drawing offsets are compression less 80, clamped to ±36; a wheel off the ground
        // has compression 0 and shows -36.
        for (int i = 0; i < 4; i++) {
            int lift = wheelCompression[i] - 70 - 10;
            if (lift > 36) {
                lift = 36;
            } else if (lift < -36) {
                lift = -36;
            }
            view.wheelOffsets[i] = (short) lift;
        }
        if (maxSpeedReached < forwardVel) {
            maxSpeedReached = forwardVel;
        }
        prevSpeed = speed;
        speed = forwardVel;
        // playerSpeedDisplay always reads world.players[0], so peakSpeed records the player car's
        // displayed peak on every car.
        if (playerSpeedDisplay() > peakSpeed) {
            peakSpeed = playerSpeedDisplay();
        }
        // With 224/256 old and 32/256 new, an average of 8000 meets forward speed 0 and becomes
        // 7000.
        smoothedSpeed = smoothedSpeed * 224 + forwardVel * 32 >> 8;
        // The track position is updated before the gap and the travel direction, because both read
        // trackIndex, segDirX/segDirZ and lineOffset from it.
        updateTrackPosition(ms);
        updateGapToPlayer();
        updateTravelDirection();
        // The steering and throttle choice below uses last tick's drift state, so a change made
        // now takes effect next tick.
        boolean wasDrifting = this.drifting;
        // A drift starts once faster than 1024 without the brake keys and not reversing, and ends
        // when slow with a brake key held.
        if (driftMode) {
            if (speed < 1024 && ((world.keys & 2) == 2 || (world.keys & 0x1000000) == 16777216)) {
                drifting = false;
            } else if (!this.drifting && speed > 1024 && !reversing && (world.keys & 2) != 2 && (world.keys & 0x1000000) != 16777216) {
                drifting = true;
            }
        }
        // In mode 1, AI cars drift whenever they go at 4096 or faster.
        if (!isPlayer && world.raceSettings.mode == 1) {
            driftMode = speed >= 4096;
        }
        // During a stunt no steering runs at all, so the car keeps the rotation it had.
        if (isPlayer) {
            if (!hitFlag) {
                if (driftMode && wasDrifting) {
                    steerDrift(ms);
                } else {
                    steerPlayer(ms);
                }
            }
        } else if (!hitFlag) {
            if (driftMode && wasDrifting) {
                steerDrift(ms);
            } else {
                steerAi(ms);
            }
        }
        // Throttle and brake act only with two or more wheels down; in the air, braking just
        // mirrors the brake keys for drawing skid marks.
        if (groundContacts >= 2) {
            if (isPlayer) {
                if (driftMode && wasDrifting) {
                    updateDriftBrake();
                } else {
                    applyPlayerThrottle(ms);
                }
            } else if (driftMode && wasDrifting) {
                updateDriftGap();
            } else {
                applyAiThrottle(ms);
            }
        } else {
            braking = (world.keys & 2) == 2 || (world.keys & 0x1000000) == 16777216;
        }
        applyBodyLean();
        // Traction recovers by 1 per ms, so a knock to 1024 lasts just over a second.
        traction -= ms;
        if (traction < 0) {
            traction = 0;
        }
        // Only the player car builds drift score.
        if (isPlayer) {
            updateDriftScore();
        }
    }

    /**
     * Boost runs from boostDuration down to below zero, then recharges from 0 up to boostRecharge;
     * with 1500 and 3000 that is 1.5 s of boost and 3 s of recharge.
     */
    private void updateBoost(int ms) {
        if (boostState == 1) {
            boostTime -= ms;
            if (boostTime >= 0) {
                return;
            }
            boostTime = 0;
            boostState = 2;
        } else {
            if (boostState != 2) {
                return;
            }
            boostTime += ms;
            if (boostTime < boostRecharge) {
                return;
            }
            boostTime = 0;
            boostState = 0;
        }
    }

    private void updateDirections() {
        prevVelX = velX;
        prevVelZ = velZ;
        // Forward is (-sin, -cos) of yaw on the 16-bit circle, and right is forward turned a
        // quarter.
        forwardX = -world.sin(yaw >> 8);
        forwardZ = -world.cos(yaw >> 8);
        rightX = forwardZ;
        rightZ = -forwardX;
        // Both projections drop the 14-bit fraction, so forwardVel and lateralVel share the
        // velocity scale.
        forwardVel = velX * forwardX + velZ * forwardZ >> 14;
        prevLateralVel = lateralVel;
        lateralVel = velX * rightX + velZ * rightZ >> 14;
        // steerAngle × 8 is added on the 24-bit circle, and the shift by 8 gives the wheel heading
        // on the 16-bit circle.
        wheelHeading = yaw + steerAngle * 8 >> 8;
        sideX = -world.cos(wheelHeading);
        sideZ = world.sin(wheelHeading);
        defaultBraking = false;
    }

    // ═════════════════════════════════════════════════════════
    //  TRACK FOLLOWING
    // ═════════════════════════════════════════════════════════

    private void updateTrackPosition(int ms) {
        // The scan follows the direction of travel; backwardSteps is cleared whenever the car goes
        // forward again.
        if (goingBackward) {
            scanTrackBackward();
        } else {
            backwardSteps = 0;
            scanTrackForward(ms);
        }
        // If the player car ends up more than about 724 node units (the square root of 524288)
        // from its node, as after a shortcut or respawn, the node is found again by a full search.
        if (isPlayer) {
            int dx = (posX >> 4) - trackNodes[trackIndex * 5 + 0];
            int dz = (posZ >> 4) - trackNodes[trackIndex * 5 + 1];
            if (dx * dx + dz * dz > 524288) {
                trackIndex = nearestTrackNode();
            }
        }
        // Adds the quarter-turn offset between node headings and yaw, the same one placeOnTrack
        // uses.
        targetHeading += 16384;
    }

    private void scanTrackBackward() {
        int steps = 0;
        // A car that has finished no longer tracks nodes, although the alternative-line offset
        // below still updates.
        if (finishPlace == 0) {
            int prev;
            int dx;
            int dz;
            while (true) {
                prev = trackIndex - 1;
                if (prev < 0) {
                    trackIndex = 0;
                    prev = 1;
                }
                dx = posX - (trackNodes[prev * 5 + 0] << 4);
                dz = posZ - (trackNodes[prev * 5 + 1] << 4);
                // Going backward, the segment is followed in reverse, so the heading is turned
                // half a circle (32768).
                targetHeading = trackNodes[prev * 5 + 2] + 32768 & 0xffff;
                segDirZ = -world.sinFine(-targetHeading >> 8) >> 4;
                segDirX = -world.cosFine(-targetHeading >> 8) >> 4;
                distToNext = dx * segDirX + dz * segDirZ;
                // The car steps back one node once it has moved past the previous node; the steps
                // check limits this to a single node per call.
                if (distToNext < 0 || steps > 0) {
                    break;
                }
                steps++;
                backwardSteps++;
                trackIndex = prev;
                if (prev == nodeCount - 1) {
                    lapsCompleted--;
                }
            }
            // The cross product of the offset with the segment direction gives the signed sideways
            // distance from the line.
            lineOffset = dx * segDirZ - dz * segDirX >> 10;
            lateralOffset = lineOffset;
            int cx = posX - (trackNodes[trackIndex * 5 + 0] << 4);
            int cz = posZ - (trackNodes[trackIndex * 5 + 1] << 4);
            int along = cx * segDirX + cz * segDirZ;
            int span = -distToNext + along >> 10;
            // segmentProgress is the fraction of the segment covered, with 16384 at the next node.
            // For example, along equal to half the span gives about 8192. Two coincident nodes
            // give a span of 0, and progress is forced to 0 as in scanTrackForward().
            segmentProgress = span == 0 ? 0 : (along << 4) / span;
            // The player car uses the plain node heading; AI cars blend headings ahead of them.
            if (isPlayer) {
                setHeadingFromNode(prev, false);
            } else {
                interpolateHeadingBackward(along, prev);
            }
        }
        // On the alternative track, lineOffset is measured against its own node and its sign is
        // flipped for the reversed direction.
        if (onAltTrack && altTrack != null) {
            activeTrack = altTrack;
            short heading = activeTrack[trackIndex * 5 + 2];
            int ox = posX - (activeTrack[trackIndex * 5 + 0] << 4);
            int oz = posZ - (activeTrack[trackIndex * 5 + 1] << 4);
            lineOffset = -(ox * (-world.sinFine(-heading >> 8) >> 4) - oz * (-world.cosFine(-heading >> 8) >> 4) >> 10);
        }
    }

    /**
     * When not going forward, the heading is turned half a circle to match reverse travel.
     */
    private void setHeadingFromNode(int node, boolean forward) {
        int heading;
        if (forward) {
            heading = trackNodes[node * 5 + 2];
        } else {
            heading = trackNodes[node * 5 + 2] + 32768;
        }
        targetHeading = heading & 0xffff;
    }

    private void interpolateHeadingBackward(int along, int prev) {
        // The look-ahead grows with speed; whole nodes come from forwardVel >> 16, and frac is the
        // rest of forwardVel × 200/256 beyond them.
        int lookAhead = forwardVel * 200 >> 8;
        int nodes = forwardVel >> 16;
        int frac = lookAhead - (nodes << 16);
        if (nodes < 0) {
            nodes = 0;
            frac = 0;
        }
        // Going backward, the blend uses the nodes behind, wrapped to the end of the array when
        // they fall below 0.
        int first = trackIndex - 1 - nodes;
        int second = trackIndex - 2 - nodes;
        if (first < 0) {
            first += nodeCount;
        }
        if (second < 0) {
            second += nodeCount;
        }
        targetHeading = trackNodes[first * 5 + 2] + 32768 & 0xffff;
        int next = trackNodes[second * 5 + 2] + 32768 & 0xffff;
        // The second heading is moved by a full turn when needed, so the blend takes the short way
        // round the circle.
        if (next - targetHeading > 32768) {
            next -= 65536;
        }
        if (next - targetHeading < -32768) {
            next += 65536;
        }
        int span = -distToNext + along >> 10;
        // t is progress through the segment on a 16384 scale, moved on by the look-ahead fraction;
        // a segment of zero length gives 0.
        int t = span == 0 ? 0 : (along + (frac * (-distToNext + along) >> 12) << 4) / span;
        targetHeading += (next - targetHeading) * t >> 14;
        int back = prev - 2;
        if (back < 0) {
            back += nodeCount;
        }
        // Curvature compares the current node with one two behind prev, wrapped to ±32768.
        curvature = (trackNodes[trackIndex * 5 + 2] & 0xffff) - (trackNodes[back * 5 + 2] & 0xffff) & 0xffff;
        if (curvature > 32768) {
            curvature -= 65536;
        } else if (curvature < -32768) {
            curvature += 65536;
        }
    }

    /**
     * Each call moves forward at most one node, and never once the car has a finishing place.
     */
    private void scanTrackForward(int ms) {
        int steps = 0;
        if (finishPlace == 0) {
            int next;
            int dx;
            int dz;
            while (true) {
                next = trackIndex + 1;
                // Running off the last node finishes the race: the car is held on the last
                // segment, and finishPlace records the finishing order from world.finishedCount.
                if (next >= nodeCount) {
                    trackIndex = nodeCount - 2;
                    next = nodeCount - 1;
                    world.finishedCount++;
                    finishPlace = world.finishedCount;
                }
                dx = posX - (trackNodes[next * 5 + 0] << 4);
                dz = posZ - (trackNodes[next * 5 + 1] << 4);
                targetHeading = trackNodes[trackIndex * 5 + 2] & 0xffff;
                segDirZ = -world.sinFine(-targetHeading >> 8) >> 4;
                segDirX = -world.cosFine(-targetHeading >> 8) >> 4;
                distToNext = dx * segDirX + dz * segDirZ;
                int nextHeading = trackNodes[next * 5 + 2] & 0xffff;
                int nextDirZ = -world.sinFine(-nextHeading >> 8) >> 4;
                int nextDirX = -world.cosFine(-nextHeading >> 8) >> 4;
                int avgDirZ = nextDirZ + segDirZ >> 1;
                // The node is passed when the car crosses the plane through the next node at right
                // angles to the average of both segment directions, which splits the corner
                // evenly.
                if (dx * (nextDirX + segDirX >> 1) + dz * avgDirZ < 0 || steps > 0) {
                    break;
                }
                steps++;
                trackIndex = next;
                // Wrapping onto node 0 during racePhase 1 counts a lap.
                if (next == 0 && world.racePhase == 1) {
                    completeLap();
                }
            }
            lineOffset = dx * segDirZ - dz * segDirX >> 10;
            lateralOffset = lineOffset;
            // Outside mode 2 the car may switch between the main and alternative lines before its
            // progress is measured.
            if (world.raceSettings.mode != 2) {
                chooseLine(ms);
            }
            int cx = posX - (trackNodes[trackIndex * 5 + 0] << 4);
            int cz = posZ - (trackNodes[trackIndex * 5 + 1] << 4);
            int along = cx * segDirX + cz * segDirZ;
            int span = -distToNext + along >> 10;
            if (span == 0) {
                segmentProgress = 0;
            } else {
                segmentProgress = (along << 4) / span;
            }
            if (isPlayer) {
                setHeadingFromNode(trackIndex, true);
            } else if (activeTrack != null) {
                interpolateHeadingForward(activeTrack, along, next);
            }
            // The active line is cleared after use unless the car is on the alternative track.
            if (!onAltTrack) {
                activeTrack = null;
            }
        }
    }

    /** Pick between the main line and the alternative line, whichever is closer. */
    private void chooseLine(int ms) {
        // A car on the alternative track always follows it, with lineOffset measured from that
        // line.
        if (onAltTrack) {
            if (altTrack != null) {
                activeTrack = altTrack;
                short heading = activeTrack[trackIndex * 5 + 2];
                int ox = posX - (activeTrack[trackIndex * 5 + 0] << 4);
                int oz = posZ - (activeTrack[trackIndex * 5 + 1] << 4);
                lineOffset = ox * (-world.sinFine(-heading >> 8) >> 4) - oz * (-world.cosFine(-heading >> 8) >> 4) >> 10;
            }
            return;
        }
        // Only cars on the main track choose lines; any other car follows its own nodes.
        if (trackNodes == world.mainTrack) {
            activeTrack = world.altLine;
            short heading = activeTrack[trackIndex * 5 + 2];
            int ox = posX - (activeTrack[trackIndex * 5 + 0] << 4);
            int oz = posZ - (activeTrack[trackIndex * 5 + 1] << 4);
            int altOffset = ox * (-world.sinFine(-heading >> 8) >> 4) - oz * (-world.cosFine(-heading >> 8) >> 4) >> 10;
            laneSwitchTimer += ms;
            // A 300-unit margin stops the car from switching back and forth. Where both lines lie
            // within 100 of each other, it shrinks to 100 after 2 s and to 0 after 4 s since the
            // last switch.
            int margin = 300;
            if (Math.abs(lineOffset - altOffset) < 100) {
                if (laneSwitchTimer > 2000) {
                    margin = 100;
                }
                if (laneSwitchTimer > 4000) {
                    margin = 0;
                }
            }
            // Returning to the main line needs it to be closer by the margin; for example, main
            // 800 and alternative 400 with margin 300 gives 400 < 500, so the car moves to the
            // alternative line.
            if (usingAltLine) {
                if (Math.abs(lineOffset) < Math.abs(altOffset) - margin) {
                    usingAltLine = false;
                    activeTrack = world.mainTrack;
                    laneSwitchTimer = 0;
                    return;
                }
                activeTrack = world.altLine;
                lineOffset = altOffset;
                return;
            }
            if (Math.abs(altOffset) < Math.abs(lineOffset) - margin) {
                usingAltLine = true;
                activeTrack = world.altLine;
                laneSwitchTimer = 0;
                lineOffset = altOffset;
                return;
            }
            activeTrack = world.mainTrack;
        } else {
            activeTrack = trackNodes;
        }
    }

    /**
     * Aims the AI along a look-ahead point: normal driving blends node headings, and drift mode
     * aims at a point placed between two nodes ahead.
     */
    private void interpolateHeadingForward(short[] track, int along, int next) {
        int nodes;
        int lookAhead;
        int shift;
        // In drift mode the look-ahead starts at 3072 and whole nodes are counted per 4096;
        // driftSpeed 10000 gives 10884, that is 2 nodes plus a frac of 2692.
        if (driftMode) {
            lookAhead = 3072 + (driftSpeed * 200 >> 8);
            nodes = lookAhead >> 12;
            shift = 12;
        } else {
            lookAhead = forwardVel * 200 >> 8;
            nodes = forwardVel >> 16;
            shift = 16;
        }
        // Below zero the look-ahead is dropped, so reversing cars aim at the current segment.
        int frac = lookAhead - (nodes << shift);
        if (nodes < 0) {
            nodes = 0;
            frac = 0;
        }
        int first = trackIndex + nodes;
        int second = trackIndex + 1 + nodes;
        if (first >= nodeCount) {
            first -= nodeCount;
        }
        if (second >= nodeCount) {
            second -= nodeCount;
        }
        int nextHeading = 0;
        if (!driftMode) {
            targetHeading = track[first * 5 + 2] & 0xffff;
            nextHeading = track[second * 5 + 2] & 0xffff;
            // The next heading is moved by a full turn when needed, so the blend takes the short
            // way round the circle.
            if (nextHeading - targetHeading > 32768) {
                nextHeading -= 65536;
            }
            if (nextHeading - targetHeading < -32768) {
                nextHeading += 65536;
            }
        }
        int span = -distToNext + along >> 10;
        int t = span == 0 ? 0 : (along + (frac * (-distToNext + along) >> 12) << 4) / span;
        // In drift mode the heading points from the car towards the blended point, so the car
        // steers to a place on the track rather than along it.
        if (driftMode) {
            int ax = track[first * 5 + 0] << 4;
            int az = track[first * 5 + 1] << 4;
            int bx = track[second * 5 + 0] << 4;
            int bz = track[second * 5 + 1] << 4;
            int px = ax + ((bx - ax) * t >> 14);
            int pz = az + ((bz - az) * t >> 14);
            targetHeading = world.atan2(-(posZ - pz), posX - px) >> 8;
        } else {
            targetHeading = targetHeading + ((nextHeading - targetHeading) * t >> 14);
        }
        int ahead = next + 2;
        if (ahead >= nodeCount) {
            ahead -= nodeCount;
        }
        // Curvature compares the current node with the one two past next, wrapped to ±32768.
        curvature = (track[trackIndex * 5 + 2] & 0xffff) - (track[ahead * 5 + 2] & 0xffff) & 0xffff;
        if (curvature > 32768) {
            curvature -= 65536;
        } else if (curvature < -32768) {
            curvature += 65536;
        }
    }

    /**
     * Pursuers and cars on the alternative track never count laps or reset the lap timer.
     */
    private void completeLap() {
        if (!isPursuer && !onAltTrack) {
            lapsCompleted++;
            world.lapTimer = 0;
        }
    }

    private void updateGapToPlayer() {
        if (onAltTrack) {
            updateGapOnAltTrack();
        } else {
            gapToPlayer = trackIndex - world.players[0].trackIndex;
        }
        // Wrapping keeps the gap within half a lap: with 200 nodes, node 195 against the player at
        // 5 gives 190, which becomes -10.
        if (gapToPlayer > nodeCount >> 1) {
            gapToPlayer -= nodeCount;
        } else if (gapToPlayer < -nodeCount >> 1) {
            gapToPlayer += nodeCount;
        }
    }

    private void updateGapOnAltTrack() {
        // Node field 4 links an alternative node to a main-line node; a negative link stores
        // -(node + 1), so -4 means node 3.
        int node = trackNodes[trackIndex * 5 + 4];
        if (node < 0) {
            node = -node - 1;
        }
        gapToPlayer = node - world.players[0].trackIndex;
        short heading = world.mainTrack[node * 5 + 2];
        int ox = posX - (world.mainTrack[node * 5 + 0] << 4);
        int oz = posZ - (world.mainTrack[node * 5 + 1] << 4);
        lateralOffset = ox * (-world.sinFine(-heading >> 8) >> 4) - oz * (-world.cosFine(-heading >> 8) >> 4) >> 10;
        // Alt-track cars use progress 0, so the gap is counted in whole main-line nodes.
        segmentProgress = 0;
    }

    /**
     * The car counts as going backward once the smoothed speed along the segment falls below -64,
     * and forward again above +64. The gap between these values stops the state from flickering.
     */
    private void updateTravelDirection() {
        if (goingBackward) {
            segDirX = -segDirX;
            segDirZ = -segDirZ;
            lineOffset = -lineOffset;
            targetHeading += 32768;
            lateralOffset = -lateralOffset;
            // The smoothing keeps 200/256 of the old value and adds 56/256 of the speed along the
            // segment.
            slideDrift = slideDrift * 200 + (velX * segDirX + velZ * segDirZ >> 10) * 56;
            slideDrift >>= 8;
            if (slideDrift > 64) {
                goingBackward = false;
            }
        } else {
            slideDrift = slideDrift * 200 + (velX * segDirX + velZ * segDirZ >> 10) * 56;
            slideDrift >>= 8;
            if (slideDrift < -64) {
                goingBackward = true;
            }
        }
        // Driving the route in reverse flips the segment once more; together with going backward
        // the two flips cancel.
        if (reverseDirection) {
            segDirX = -segDirX;
            segDirZ = -segDirZ;
            lineOffset = -lineOffset;
            targetHeading += 32768;
        }
        targetHeading &= 0xffff;
    }

    // ═════════════════════════════════════════════════════════
    //  STEERING
    // ═════════════════════════════════════════════════════════

    private void steerPlayer(int ms) {
        // With no wheel on the ground, yaw rate only decays and the steer hold time resets.
        if (groundContacts >= 1) {
            int returnRate = view.assets.engines[view.trim.engineIndex].steerReturn;
            if (brakeForce <= 0) {
                // Braking speeds up the return of the wheel angle, in proportion to the brake
                // force over the engine's brakeShift.
                returnRate += 12 * (-brakeForce >> 4) >> view.assets.engines[view.trim.engineIndex].brakeShift - 4;
            }
            int steer = maxSteerPlayer();
            if ((world.keys & 4) != 4 && (world.keys & 0x100000) != 1048576) {
                if ((world.keys & 8) != 8 && (world.keys & 0x400000) != 4194304) {
                    // With no steer key the wheel angle decays to centre and the hold time drains
                    // at 2 per ms.
                    steerAngle = steerAngle * world.decay(-ms * 20) >> 16;
                    steerHoldTime -= ms * 2;
                } else {
                    // Steering against an existing spin adds twice the yaw rate to the lock,
                    // capped at the engine's maxSteer.
                    if (yawVel > 0) {
                        steer += yawVel * 2;
                    }
                    if (steer > view.assets.engines[view.trim.engineIndex].maxSteer) {
                        steer = view.assets.engines[view.trim.engineIndex].maxSteer;
                    }
                    // Adding the lock, decaying and taking it away moves steerAngle exponentially
                    // towards -steer, at the return rate.
                    steerAngle += steer;
                    steerAngle = steerAngle * world.decay(-ms * returnRate) >> 16;
                    steerAngle -= steer;
                }
            } else {
                if (yawVel < 0) {
                    steer -= yawVel * 2;
                }
                if (steer > view.assets.engines[view.trim.engineIndex].maxSteer) {
                    steer = view.assets.engines[view.trim.engineIndex].maxSteer;
                }
                steerAngle -= steer;
                steerAngle = steerAngle * world.decay(-ms * returnRate) >> 16;
                steerAngle += steer;
            }
            if (steerHoldTime > 2000) {
                steerHoldTime = 2000;
            } else if (steerHoldTime < 0) {
                steerHoldTime = 0;
            }
            sideGripDivisor = steerHoldTime > 2000 ? 9 : view.assets.engines[view.trim.engineIndex].sideGrip;
            // The same add-decay-subtract pattern relaxes yawVel towards steerAngle; in between, 4
            // per ms of extra bleed stops slow drift in the yaw rate.
            yawVel -= steerAngle;
            yawVel = yawVel * world.decay(-ms * view.assets.engines[view.trim.engineIndex].yawDamping) >> 16;
            if (yawVel > 0) {
                yawVel -= ms * 4;
                if (yawVel < 0) {
                    yawVel = 0;
                }
            } else {
                yawVel += ms * 4;
                if (yawVel > 0) {
                    yawVel = 0;
                }
            }
            yawVel += steerAngle;
            applyCounterSteer(ms);
            return;
        }
        yawVel = yawVel * world.decay(-ms * 8) >> 16;
        steerHoldTime = 0;
    }

    private void steerDrift(int ms) {
        if (groundContacts < 2) {
            return;
        }
        MainCanvas.check(true, "c:\\mobiledevelopment\\ff53d\\src\\car.h", 3582, world);
        // Handling data of the current trim sets the drift's grip curve, steering gains, speed
        // loss from slip and recovery rate.
        int slipAngle = this.view.assets.handlings[this.view.trim.handlingIndex].slipAngle;
        int slipSteer = this.view.assets.handlings[this.view.trim.handlingIndex].slipSteer;
        int slipLoss = this.view.assets.handlings[this.view.trim.handlingIndex].slipSpeedLoss;
        int driftSteer = this.view.assets.handlings[this.view.trim.handlingIndex].driftSteer;
        int counterSteer = this.view.assets.handlings[this.view.trim.handlingIndex].counterSteer;
        int maxDriftSpeed = this.view.assets.handlings[this.view.trim.handlingIndex].driftMaxSpeed;
        int recovery = this.view.assets.handlings[this.view.trim.handlingIndex].driftRecovery;
        if (isPlayer) {
            // Holding both steer keys, or neither, gives zero input; one key gives ±16384.
            if ((world.keys & 4) != 4 && (world.keys & 0x100000) != 1048576 || (world.keys & 8) != 8 && (world.keys & 0x400000) != 4194304) {
                if ((world.keys & 8) == 8 || (world.keys & 0x400000) == 4194304) {
                    driftSteerInput = 16384;
                } else if ((world.keys & 4) == 4 || (world.keys & 0x100000) == 1048576) {
                    driftSteerInput = -16384;
                } else {
                    driftSteerInput = 0;
                }
            } else {
                driftSteerInput = 0;
            }
        }
        int yawChange = 0;
        // Under 2 in squared velocity (both shifted by 8), the car is too slow to slide and the
        // drift ends.
        if ((velX >> 8) * (velX >> 8) + (velZ >> 8) * (velZ >> 8) < 2) {
            drifting = false;
            return;
        }
        // slip is facing minus direction of travel on the 24-bit circle, wrapped to ±8388608 (half
        // a turn); beyond 6291456 (135 degrees) the drift ends.
        int travel = world.atan2(-velX, -velZ) & 0xffffff;
        int heading = yaw & 0xffffff;
        int slip = heading - travel;
        if (slip > 8388608) {
            slip -= 16777216;
        } else if (slip < -8388608) {
            slip += 16777216;
        }
        if (Math.abs(slip) > 6291456) {
            drifting = false;
        }
        // Side force follows a sine up to slipAngle, where scale maps slipAngle << 14 to a quarter
        // turn. Beyond that, a cosine tail at half strength takes over. With slipAngle 64, the
        // peak is at 1048576 (22.5 degrees).
        int scale = 65536 / slipAngle;
        int tailScale = 65536 / (256 - slipAngle << 2);
        int sideForce;
        if (slip > 0) {
            if (slip < slipAngle << 14) {
                sideForce = -world.sin((slip >> 8) * scale >> 8);
            } else {
                int over = ((slip - (slipAngle << 14)) >> 8) * tailScale >> 8;
                if (over > 32768) {
                    over = 32768;
                }
                sideForce = -world.cos(over) >> 1;
            }
        } else {
            int negSlip = -slip;
            int force;
            int forceShift;
            if (negSlip < slipAngle << 14) {
                force = -world.sin((negSlip >> 8) * scale >> 8);
                forceShift = 0;
            } else {
                int over = ((negSlip - (slipAngle << 14)) >> 8) * tailScale >> 8;
                if (over > 32768) {
                    over = 32768;
                }
                force = -world.cos(over);
                forceShift = 1;
            }
            sideForce = -(force >> forceShift);
        }
        if (isPlayer) {
            if (!world.analogDrift) {
                // SlipCurve turns the slip into a direct yaw change, scaled by counterSteer, which
                // rotates the car and its velocity at the end of the method.
                yawChange = ((slip > 0 ? (int) SlipCurve.value(slip) : -(int) SlipCurve.value(-slip)) << 1) * counterSteer >> 8;
                // Steering input and side force make a torque that changes yawVel in proportion to
                // ms and is then damped.
                int torque = (0 - (driftSteerInput * driftSteer >> 7)) + (sideForce * slipSteer >> 10);
                yawVel += torque * ms >> 5;
                yawVel = yawVel * world.decayWide(-ms * 800) >> 16;
            } else {
                // Analog drift relaxes yawVel towards a torque built from the slip plus 650 times
                // the input; impacts weaken the damping through traction.
                int diff = heading - travel;
                if (diff > 8388608) {
                    diff -= 16777216;
                } else if (diff < -8388608) {
                    diff += 16777216;
                }
                int torque = (-(diff + driftSteerInput * 650) >> 8) * 30 >> 8;
                yawVel -= torque;
                int damp = 350 * (1024 - traction) >> 10;
                yawVel = yawVel * world.decayWide(-ms * damp) >> 16;
                yawVel = yawVel + torque;
            }
        } else {
            // The AI unwraps the track heading next to the direction of travel, then blends the
            // error against travel with twice the error against facing, divided by 4.
            int want = this.targetHeading;
            int travelHeading = travel >> 8;
            if (this.targetHeading - travelHeading > 32768) {
                want -= 65536;
            } else if (this.targetHeading - travelHeading < -32768) {
                want += 65536;
            }
            aiTarget[2] = 0;
            avoidTraffic();
            int toTravel = want + approachSteerOffset(ms, aiTarget[2]) - travelHeading;
            yaw &= 0xffffff;
            int facing = this.targetHeading;
            if (this.targetHeading - (yaw >> 8) > 32768) {
                facing -= 65536;
            } else if (this.targetHeading - (yaw >> 8) < -32768) {
                facing += 65536;
            }
            int blend = toTravel + (facing - (yaw >> 8) << 1) >> 2;
            yawChange = ((slip > 0 ? (int) SlipCurve.value(slip) : -(int) SlipCurve.value(-slip)) << 1) * counterSteer >> 8;
            int torque = blend - yawChange;
            yawVel -= torque;
            yawVel = yawVel * world.decayWide(-ms * 400) >> 16;
            yawVel = yawVel + torque;
        }
        // The brake key slows the drifting car by 4 per ms along its facing, with no floor at
        // zero.
        if (isPlayer && ((world.keys & 2) == 2 || (world.keys & 0x1000000) == 16777216)) {
            int decel = ms * 4;
            velX -= forwardX * decel >> 14;
            velZ -= forwardZ * decel >> 14;
        } else {
            // A boost can start only after 4 s of race time and only from the ready state.
            if (world.raceTime > 4000 && isPlayer && boostState == 0 && ((world.keys & 0x200000) != 0 || (world.keys & 0x100) != 0)) {
                boostTime = boostDuration;
                boostState = 1;
            }
            int dirX = -world.sin(travel >> 8);
            int dirZ = -world.cos(travel >> 8);
            int along = dirX * velX + dirZ * velZ >> 14;
            driftSpeed = along;
            int top = this.targetSpeed;
            if (!isPlayer) {
                top = catchUpSpeed();
            }
            // The drift speed limit falls in proportion to slip and slopeDelta and is kept between
            // 1000 and the handling's maxDriftSpeed.
            int limit = top - (Math.abs(slip >> 8) * (top * slipLoss >> 8) >> 14) - slopeDelta * 2;
            if (limit < 1000) {
                limit = 1000;
            } else if (limit > maxDriftSpeed) {
                limit = maxDriftSpeed;
            }
            // Below the limit, speed closes on it exponentially at the recovery rate; the velocity
            // is rescaled so that its direction is kept.
            if (along < limit) {
                int newSpeed = limit + (world.decayWide(-(ms * recovery) >> 4) * (along - limit) >> 16);
                if (boostState == 1) {
                    this.targetSpeed += 3000;
                    newSpeed = ((newSpeed - this.targetSpeed) * world.decay(-(ms * (steerResponse + 300)) >> 8) >> 16) + this.targetSpeed;
                    this.targetSpeed -= 3000;
                }
                velX = velX * newSpeed / along;
                velZ = velZ * newSpeed / along;
            } else {
                int decel = ms * 2;
                velX -= dirX * decel >> 14;
                velZ -= dirZ * decel >> 14;
            }
        }
        // The velocity rotates with the yaw change, scaled down by traction, so just after an
        // impact the car turns while its motion keeps its course.
        int turn = yawChange * ms >> 8;
        yaw += yawChange * ms;
        yaw &= 0xffffff;
        int rot = turn * (1024 - traction) >> 10;
        int oldVelX = velX;
        velX = velX * world.cos(rot) + velZ * world.sin(rot) >> 14;
        velZ = -oldVelX * world.sin(rot) + velZ * world.cos(rot) >> 14;
    }

    private void steerAi(int ms) {
        // AI steering waits 4 s into the race and is off in mode 4 or with fewer than two wheels
        // down, where yaw rate only decays.
        if (groundContacts >= 2 && aiMode != 4 && world.raceTime > 4000) {
            int heading = this.targetHeading;
            // Modes 3 and 2 aim a quarter turn to either side of the track heading.
            if (isPursuer) {
                if (aiMode == 3) {
                    heading += 16384;
                } else if (aiMode == 2) {
                    heading -= 16384;
                }
            }
            yaw &= 0xffffff;
            int diff = this.targetHeading - (yaw >> 8);
            if (diff > 32768) {
                heading -= 65536;
            } else if (diff < -32768) {
                heading += 65536;
            }
            int maxSteer = maxSteerAi(diff);
            // Line correction is four times the lateral offset, capped at the speed-based lock;
            // while backing up, its sign flips.
            int correction = lineOffset << 2;
            if (correction > maxSteer) {
                correction = maxSteer;
            } else if (correction < -maxSteer) {
                correction = -maxSteer;
            }
            if (reverseCountdown > 0) {
                correction = -correction;
            }
            int want = heading - correction;
            if (isPursuer) {
                aiTarget[0] = want;
                aiTarget[1] = diff;
                aiTarget[2] = 0;
                applyPursuitMode();
                want = aiTarget[0];
            } else {
                aiTarget[2] = 0;
                if (world.raceSettings.mode != 2) {
                    avoidTraffic();
                }
            }
            int steer = want + approachSteerOffset(ms, aiTarget[2]) - (yaw >> 8);
            if (steer > maxSteer) {
                steer = maxSteer;
            } else if (steer < -maxSteer) {
                steer = -maxSteer;
            }
            // A pursuer sliding sideways faster than two thirds of its forward speed enters mode 8
            // and stops steering, with yaw damped, for 2 s.
            if (isPursuer && aiMode != 8 && Math.abs(lateralVel) * 3 > Math.abs(forwardVel) << 1) {
                aiMode = 8;
                modeTimer = 0;
            }
            if (isPursuer && aiMode == 8) {
                if (modeTimer > 2000) {
                    aiMode = 0;
                    modeTimer = 0;
                }
                yawVel = yawVel * world.decay(-ms * 8) >> 16;
            } else {
                // yawVel relaxes towards steer with the same add-decay-subtract pattern and
                // 4-per-ms bleed as the player.
                yawVel -= steer;
                yawVel = yawVel * world.decay(-ms * 75) >> 16;
                if (yawVel > 0) {
                    yawVel -= ms * 4;
                    if (yawVel < 0) {
                        yawVel = 0;
                    }
                } else {
                    yawVel += ms * 4;
                    if (yawVel > 0) {
                        yawVel = 0;
                    }
                }
                yawVel = yawVel + steer;
            }
            applyAiCounterSteer(ms);
            return;
        }
        yawVel = yawVel * world.decay(-ms * 8) >> 16;
    }

    /** Adjust the pursuer's wanted heading (aiTarget[0]) for its chase mode. */
    private void applyPursuitMode() {
        // The wanted heading, heading error and offset arrive in aiTarget and are written back
        // there.
        int want = aiTarget[0];
        int diff = aiTarget[1];
        int offset = aiTarget[2];
        Car player = world.players[0];
        // Mode 7 aims straight at the player's position and clears any lateral offset.
        if (aiMode == 7) {
            int dx = player.posX - posX;
            int dz = player.posZ - posZ;
            targetHeading = (world.atan2(-dx, -dz) & 0xffffff) >> 8;
            want = targetHeading;
            diff = targetHeading - (yaw >> 8);
            if (diff > 32768) {
                want -= 65536;
            } else if (diff < -32768) {
                want += 65536;
            }
            steerOffset = 0;
        } else if (!reverseDirection) {
            if (aiMode == 0 || aiMode == 6) {
                int gap = gapToPlayerDistance();
                // Modes 0 and 6 only act when the pursuer is more than 90 units ahead of the
                // player (256 units per node): mode 0 applies half the clamped lateral difference,
                // and mode 6 the doubled difference under a limit that shrinks as the lead grows,
                // for example 1000 + (-400 >> 2) = 900.
                if (gap < -90) {
                    if (aiMode != 6) {
                        offset = player.lateralOffset - lateralOffset;
                        if (offset > world.pursuitSteerLimit) {
                            offset = world.pursuitSteerLimit;
                        } else if (offset < -world.pursuitSteerLimit) {
                            offset = -world.pursuitSteerLimit;
                        }
                        want += offset / 2;
                    } else {
                        offset = player.lateralOffset - lateralOffset << 1;
                        int limit = world.pursuitSteerLimit + (gap >> 2);
                        if (limit < 0) {
                            limit = 0;
                        }
                        if (offset > limit) {
                            offset = limit;
                        } else if (offset < -limit) {
                            offset = -limit;
                        }
                        want += offset;
                        steerOffset = offset;
                    }
                }
            } else if (aiMode == 5) {
                // Mode 5 always aims to match the player's lateral offset, doubled and clamped.
                offset = player.lateralOffset - lateralOffset << 1;
                if (offset > world.pursuitSteerLimit) {
                    offset = world.pursuitSteerLimit;
                } else if (offset < -world.pursuitSteerLimit) {
                    offset = -world.pursuitSteerLimit;
                }
                want += offset;
                steerOffset = offset;
            }
        }
        aiTarget[0] = want;
        aiTarget[1] = diff;
        aiTarget[2] = offset;
    }

    private int maxSteerPlayer() {
        // In drift mode the lock rises with speed and reaches 5120 at forwardVel 1024 and above.
        if (driftMode) {
            int s = forwardVel >> 2;
            if (s > 256) {
                s = 256;
            } else if (s < -256) {
                s = -256;
            }
            return 5120 * s >> 8;
        }
        // The lock shrinks with speed: at forwardVel 10000 and brakeStrength 85, (1104000 -
        // 440000) >> 8 = 2593, times 85 >> 6 gives 3443 before the engine cap. At standstill s is
        // 0, so the car cannot steer.
        int limit = (1104000 - Math.abs(forwardVel) * 44 >> 8) * brakeStrength >> 6;
        if (limit > view.assets.engines[view.trim.engineIndex].maxSteer) {
            limit = view.assets.engines[view.trim.engineIndex].maxSteer;
        }
        int s = forwardVel >> 2;
        if (s > 256) {
            s = 256;
        } else if (s < -256) {
            s = -256;
        }
        int steer = limit * s >> 8;
        // Braking widens the lock by the brake force over brakeShift - 3, still capped at the
        // engine's maxSteer.
        if (brakeForce <= 0) {
            steer += steer * (-brakeForce >> 4) >> view.assets.engines[view.trim.engineIndex].brakeShift - 3;
            if (steer > view.assets.engines[view.trim.engineIndex].maxSteer) {
                steer = view.assets.engines[view.trim.engineIndex].maxSteer;
            }
        }
        return steer;
    }

    private int maxSteerAi(int diff) {
        // The AI uses the same speed falloff without brakeStrength, capped at 16384 (a quarter
        // turn); forwardVel 10000 gives 2593.
        int limit = 1104000 - Math.abs(forwardVel) * 44 >> 8;
        if (limit > 16384) {
            limit = 16384;
        }
        if (braking) {
            limit += limit >> 9;
        }
        if (limit > 16384) {
            limit = 16384;
        }
        // A pursuer facing more than half a turn from the track gets three times the lock, up to
        // the same cap.
        if (isPursuer && Math.abs(diff) > 32768) {
            limit *= 3;
            if (limit > 16384) {
                limit = 16384;
            }
        }
        int s = Math.abs(forwardVel >> 2);
        if (s > 256) {
            s = 256;
        }
        return limit * s >> 8;
    }

    private void applyCounterSteer(int ms) {
        if (driftMode && reversing) {
            return;
        }
        // Counter-steer against sideways speed is 80/256 of lateralVel, capped at the engine's
        // maxSteer.
        int counter = lateralVel * 80 >> 8;
        if (counter > this.view.assets.engines[this.view.trim.engineIndex].maxSteer) {
            counter = this.view.assets.engines[this.view.trim.engineIndex].maxSteer;
        } else if (counter < -this.view.assets.engines[this.view.trim.engineIndex].maxSteer) {
            counter = -this.view.assets.engines[this.view.trim.engineIndex].maxSteer;
        }
        // In drift mode, counter-steer is off while braking and otherwise five times stronger;
        // normal driving fades it by traction after impacts.
        if (driftMode) {
            if ((world.keys & 2) == 2 || (world.keys & 0x1000000) == 16777216) {
                return;
            }
            yawVel = yawVel - (counter * ms * 100 >> 11);
        } else {
            int scaled = counter * (1024 - traction) >> 10;
            yawVel = yawVel - (scaled * ms * 20 >> 11);
        }
    }

    /** Steer around the player and slower cars ahead; result in aiTarget[2]. */
    private void avoidTraffic() {
        // After 8 s, an AI car within about 141 (square root of 20000, in units shifted by 4) of
        // the player swerves away from the player's side. The swerve scales with closeness: at
        // distance² 5000 it is 5000 × 15000 / 20000 = 3750.
        if (world.raceTime > 8000) {
            int dx = world.players[0].posX - posX >> 4;
            int dz = world.players[0].posZ - posZ >> 4;
            int dist = dx * dx + dz * dz;
            if (dist < 20000) {
                if (world.players[0].lateralOffset - lateralOffset < 0) {
                    steerOffset = 5000;
                } else {
                    steerOffset = -5000;
                }
                steerOffset = steerOffset * (20000 - dist) / 20000;
                return;
            }
        }
        if (onAltTrack) {
            return;
        }
        int offset = aiTarget[2];
        int range = 750;
        if (onAltTrack) {
            range = 600;
        }
        // Otherwise it looks for a car just ahead within 750 sideways; aiTarget then holds its
        // slot, side offset and distance.
        if (findCarAhead(range)) {
            int slot = aiTarget[0];
            int side = aiTarget[1];
            int gap = aiTarget[2];
            Car other = world.cars[slot];
            if (!other.isPursuer && !other.onAltTrack) {
                // A racing car ahead within 200 is passed on the far side by 1100, halved within
                // 90.
                if (gap < 200) {
                    offset = side > 0 ? -1100 : 1100;
                    if (gap < 90) {
                        offset >>= 1;
                    }
                    steerOffset = offset;
                }
            } else if (gap < 300) {
                int push = 3500;
                if (speed - other.speed > 5000 || other.speed < 1000) {
                    push = 5000;
                }
                if (push == 0) {
                    steerOffset = 0;
                } else {
                    if (side > 0) {
                        offset = -push + side;
                        if (offset > 0) {
                            offset = 0;
                        }
                    } else {
                        offset = push + side;
                        if (offset < 0) {
                            offset = 0;
                        }
                    }
                    if (offset > 5000) {
                        offset = 5000;
                    } else if (offset < -5000) {
                        offset = -5000;
                    }
                    steerOffset = offset;
                }
            }
        }
        aiTarget[2] = offset;
    }

    /** Find a car just ahead on the same stretch; fills aiTarget with slot, side offset and distance. */
    private boolean findCarAhead(int range) {
        // Slots below gridSlot must be on the same node and 1 to 399 units ahead (256 per node).
        for (int slot = gridSlot - 1; slot >= 0; slot--) {
            Car other = world.cars[slot];
            if (!other.disabled && other.trackIndex - trackIndex == 0) {
                int ahead = other.segmentProgress - segmentProgress >> 6;
                if (ahead > 0 && ahead < 400) {
                    int side = other.lateralOffset - lateralOffset;
                    if (Math.abs(side) < range) {
                        aiTarget[0] = slot;
                        aiTarget[1] = side;
                        aiTarget[2] = ahead;
                        return true;
                    }
                }
            }
        }
        // Slots above gridSlot may be up to one node ahead, and the search ends at the first
        // enabled car more than one node ahead.
        for (int slot = gridSlot + 1; slot < 10; slot++) {
            Car other = world.cars[slot];
            if (!other.disabled) {
                int nodes = other.trackIndex - trackIndex;
                if (nodes > 1) {
                    return false;
                }
                int ahead = (nodes << 8) + (other.segmentProgress - segmentProgress >> 6);
                if (ahead > 10 && ahead < 400) {
                    int side = other.lateralOffset - lateralOffset;
                    if (Math.abs(side) < range) {
                        aiTarget[0] = slot;
                        aiTarget[1] = side;
                        aiTarget[2] = ahead;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int gapToPlayerDistance() {
        // The distance to the player uses 256 units per node plus the progress difference shifted
        // by 6 (16384 >> 6 = 256), after wrapping the node gap into half a lap.
        int nodes = world.players[0].trackIndex - trackIndex;
        if (nodes < -nodeCount >> 1) {
            nodes += nodeCount;
        } else if (nodes > nodeCount >> 1) {
            nodes -= nodeCount;
        }
        return (nodes << 8) + (world.players[0].segmentProgress - segmentProgress >> 6);
    }

    /** Move steerOffset towards the target at a fixed rate. */
    private int approachSteerOffset(int ms, int target) {
        // The offset moves towards the target by 2 per ms without overshooting; a 50 ms frame
        // moves it 100.
        if (this.steerOffset < target) {
            this.steerOffset += ms << 1;
            if (this.steerOffset > target) {
                this.steerOffset = target;
            }
        } else if (this.steerOffset > target) {
            this.steerOffset -= ms << 1;
            if (this.steerOffset < target) {
                this.steerOffset = target;
            }
        }
        return this.steerOffset;
    }

    private void applyAiCounterSteer(int ms) {
        // AI counter-steer is capped at 16384 rather than the engine's maxSteer, and fades by
        // traction after impacts.
        int counter = lateralVel * 80 >> 8;
        if (counter > 16384) {
            counter = 16384;
        } else if (counter < -16384) {
            counter = -16384;
        }
        int scaled = counter * (1024 - traction) >> 10;
        yawVel -= scaled * ms * 20 >> 11;
    }

    // ═════════════════════════════════════════════════════════
    //  THROTTLE / BRAKE
    // ═════════════════════════════════════════════════════════

    private void applyPlayerThrottle(int ms) {
        braking = false;
        reversing = false;
        // With neither brake key, the brake timer runs down, and during the race brakeForce turns
        // positive so that the throttle branch runs.
        if ((world.keys & 2) != 2 && (world.keys & 0x1000000) != 16777216) {
            if ((world.keys & 0x200000) == 0 && (world.keys & 0x100) == 0) {
                if (this.brakeTimer > 0) {
                    this.brakeTimer -= ms;
                }
                if (world.racePhase == 1) {
                    brakeForce = 500000000;
                }
            } else if (world.raceTime > 4000 && world.raceSettings.mode != 2 && boostState == 0) {
                boostTime = boostDuration;
                boostState = 1;
            }
        } else {
            brakeForce = -(1 << view.assets.engines[view.trim.engineIndex].brakeShift);
            braking = true;
            this.brakeTimer += ms;
        }
        if (brakeForce <= 0 && boostState != 1) {
            // Holding brake below forward speed 64 reverses: speed approaches -reverseSpeed, and
            // delta is kept at or below zero so that this branch only pushes backward.
            if (braking && forwardVel < 64) {
                int reverseSpeed = view.assets.engines[view.trim.engineIndex].reverseSpeed;
                int delta = ((forwardVel + reverseSpeed) * world.decay(-ms >> 1) >> 16) - reverseSpeed - forwardVel;
                if (delta > 0) {
                    delta *= -1;
                }
                velX += forwardX * delta >> 14;
                velZ += forwardZ * delta >> 14;
                reversing = true;
                braking = false;
            } else if (forwardVel > 0) {
                // Brake deceleration is 4 × ms × |brakeForce| >> brakeShift. With brakeForce = −(1
                // << brakeShift) this is exactly 4 per ms, clamped so it never reverses the
                // direction of motion.
                int decel = ms * 4 * -brakeForce >> view.assets.engines[view.trim.engineIndex].brakeShift;
                if (decel > forwardVel) {
                    decel = forwardVel;
                }
                velX -= forwardX * decel >> 14;
                velZ = velZ - (forwardZ * decel >> 14);
            } else if (forwardVel < 0) {
                int decel = ms * 4 * -brakeForce >> view.assets.engines[view.trim.engineIndex].brakeShift;
                if (decel > -forwardVel) {
                    decel = -forwardVel;
                }
                velX += forwardX * decel >> 14;
                velZ = velZ + (forwardZ * decel >> 14);
            }
        } else if (forwardVel > -16) {
            int newSpeed;
            if (boostState == 1) {
                targetSpeed += 3000;
                newSpeed = ((forwardVel - targetSpeed) * world.decay(-(ms * (steerResponse + 300)) >> 8) >> 16) + targetSpeed;
                targetSpeed -= 3000;
            } else {
                newSpeed = ((forwardVel - targetSpeed) * world.decay(-(ms * steerResponse) >> 8) >> 16) + targetSpeed;
            }
            velX += forwardX * (newSpeed - forwardVel) >> 14;
            velZ = velZ + (forwardZ * (newSpeed - forwardVel) >> 14);
        } else {
            // Rolling backward faster than 16 without the brake slows the car by 4 per ms, down to
            // zero.
            int decel = ms * 4;
            if (decel > -forwardVel) {
                decel = -forwardVel;
            }
            velX += forwardX * decel >> 14;
            velZ = velZ + (forwardZ * decel >> 14);
        }
        //  sideways tyre friction
        int side = velX * sideX + velZ * sideZ >> 14;
        if (side > 0) {
            int friction = ms * brakeStrength / sideGripDivisor;
            if (friction > side) {
                friction = side;
            }
            velX -= sideX * friction >> 14;
            velZ = velZ - (sideZ * friction >> 14);
        } else if (side < 0) {
            int friction = ms * brakeStrength / sideGripDivisor;
            if (friction > -side) {
                friction = -side;
            }
            velX += sideX * friction >> 14;
            velZ = velZ + (sideZ * friction >> 14);
        }
    }

    /**
     * In a drift the throttle is handled by steerDrift, so this only records whether a brake key
     * is held.
     */
    private void updateDriftBrake() {
        braking = false;
        reversing = false;
        if ((world.keys & 2) == 2 || (world.keys & 0x1000000) == 16777216) {
            braking = true;
        }
    }

    private void updateSpeedTier() {
        int percent = playerSpeedDisplay();
        // The exact values 0, 25, 50, 75 and 95 fall into tier 0, because every band excludes its
        // ends.
        if (percent > 0 && percent < 25) {
            speedTier = 1;
        } else if (percent > 25 && percent < 50) {
            speedTier = 2;
        } else if (percent > 50 && percent < 75) {
            speedTier = 3;
        } else if (percent > 75 && percent < 95) {
            speedTier = 4;
        } else if (percent > 95) {
            speedTier = 5;
        } else {
            speedTier = 0;
        }
        displayTier = speedTier;
    }

    private void applyAiThrottle(int ms) {
        if (this.brakeTimer > 0) {
            this.brakeTimer -= ms;
        }
        braking = defaultBraking;
        // Modes 2 and 3 brake and drop back to mode 0 after 3 s; modes 4 and 9 always brake.
        if (aiMode == 2 || aiMode == 3) {
            if (modeTimer > 3000) {
                aiMode = 0;
            }
            braking = true;
        }
        if (aiMode == 4 || aiMode == 9) {
            braking = true;
        }
        Car player = world.players[0];
        // nodesAhead counts whole laps: the player at node 10 on lap 2 against this car at node
        // 190 on lap 1, with 200 nodes, gives 20.
        if (reverseDirection) {
            nodesAhead = -player.trackIndex + (player.lapsCompleted + 1) * nodeCount + trackIndex - (lapsCompleted + 1) * nodeCount;
        } else {
            nodesAhead = player.trackIndex + player.lapsCompleted * nodeCount - trackIndex - lapsCompleted * nodeCount;
        }
        // A pursuer ahead of the player brakes.
        if (isPursuer && nodesAhead < 0) {
            braking = true;
        }
        // In mode 2, the role-0 car waits for startTimer to reach 100 before accelerating.
        if (!braking && (role != 0 || world.raceSettings.mode != 2 || world.startTimer >= 100)) {
            accelerateAi(ms);
        }
        if (braking) {
            brakeAi(ms);
        }
        int side = velX * sideX + velZ * sideZ >> 14;
        if (side > 0) {
            // AI side friction is brakeStrength / 8 per ms; at 85 and 16 ms that removes up to
            // 170.
            int friction = ms * brakeStrength >> 3;
            if (friction > side) {
                friction = side;
            }
            velX -= sideX * friction >> 14;
            velZ = velZ - (sideZ * friction >> 14);
        } else {
            int friction = ms * brakeStrength >> 3;
            if (friction > -side) {
                friction = -side;
            }
            velX += sideX * friction >> 14;
            velZ = velZ + (sideZ * friction >> 14);
        }
    }

    private void updateDriftGap() {
        // In a drift the AI only refreshes braking and nodesAhead; nodesAhead here ignores laps.
        if (trackIndex > nodeCount - 1) {
            return;
        }
        braking = defaultBraking;
        if (reverseDirection) {
            nodesAhead = -world.players[0].trackIndex + trackIndex;
        } else {
            nodesAhead = world.players[0].trackIndex - trackIndex;
        }
    }

    /** Target speed adjusted by how far the player is ahead or behind. */
    private int catchUpSpeed() {
        int top = this.targetSpeed;
        int bonus = 0;
        // The player far enough ahead gives a flat bonus. This car being ahead gives a penalty:
        // the full one at leadNodes or more, otherwise divided by leadNodes + nodesAhead, so with
        // a penalty of 10 and leadNodes 5, nodesAhead -3 gives -2560 / 2 = -1280.
        if (nodesAhead > 0) {
            if (nodesAhead >= world.catchUpNodes) {
                bonus = world.catchUpBoost << 8;
            }
        } else if (nodesAhead < 0) {
            bonus = nodesAhead <= -world.leadNodes ? -(world.leadPenalty << 8) : -(world.leadPenalty << 8) / (world.leadNodes + nodesAhead);
        }
        int result = top + bonus;
        if (result < 6400) {
            result = 6400;
        }
        return result;
    }

    private void accelerateAi(int ms) {
        // When the countdown bottoms out at -4000, a car whose average is under targetSpeed / 32
        // (437 at 14000) backs up for 1.5 s, or 3 s for a pursuer.
        reverseCountdown -= ms;
        if (reverseCountdown < -4000) {
            reverseCountdown = -4000;
            if (smoothedSpeed < this.targetSpeed >> 5) {
                //  stuck: back up for a while
                reverseCountdown = 1500;
                if (isPursuer) {
                    reverseCountdown += 1500;
                }
            }
        }
        // Pursuers and alt-track cars back up only when the player is more than two nodes ahead.
        if (reverseCountdown > 0 && (!isPursuer && !onAltTrack || nodesAhead > 2)) {
            int newSpeed = ((forwardVel + 15000) * world.decay(-ms >> 1) >> 16) - 15000;
            velX += forwardX * (newSpeed - forwardVel) >> 14;
            velZ += forwardZ * (newSpeed - forwardVel) >> 14;
            return;
        }
        if (forwardVel > -64) {
            int top = this.targetSpeed;
            if (!onAltTrack) {
                if (driftMode) {
                    top = catchUpSpeed();
                } else {
                    int bonus = 0;
                    if (world.raceSettings.mode != 2) {
                        if (nodesAhead > 0) {
                            if (nodesAhead >= world.catchUpNodes) {
                                bonus = world.catchUpBoost << 8;
                            }
                        } else if (nodesAhead < 0) {
                            bonus = nodesAhead <= -world.leadNodes ? -(world.leadPenalty << 8) : -(world.leadPenalty << 8) / (world.leadNodes + nodesAhead);
                        }
                    }
                    if (world.raceSettings.mode != 2) {
                        top += bonus;
                    }
                    if (top < 6400) {
                        top = 6400;
                    }
                }
                if (isPursuer) {
                    updatePursuit(top);
                } else if (world.raceSettings.mode != 2) {
                    // Role 1 keeps full speed, and each role above it loses an eighth of
                    // targetSpeed.
                    top -= (role - 1) * (this.targetSpeed >> 3);
                }
            }
            // Corner braking: with curvature 8192, (8192 >> 8) = 32, so forwardVel above 16000
            // brakes. Braking also holds brakeTimer at 1000.
            if (braking || forwardVel * (Math.abs(curvature) >> 8) > 512000) {
                braking = true;
                this.brakeTimer = 1000;
                return;
            }
            if (boostState == 1 && world.raceSettings.mode == 2) {
                int boosted = top + 3000;
                int newSpeed = ((forwardVel - boosted) * world.decay(-(ms * (steerResponse + 300)) >> 8) >> 16) + boosted;
                velX += forwardX * (newSpeed - forwardVel) >> 14;
                velZ += forwardZ * (newSpeed - forwardVel) >> 14;
                return;
            }
            // Below top speed, or within the brake-timer window, the car closes on top at the
            // normal rate.
            if (forwardVel < top || this.brakeTimer > 0) {
                int newSpeed = ((forwardVel - top) * world.decay(-(ms * steerResponse) >> 8) >> 16) + top;
                velX += forwardX * (newSpeed - forwardVel) >> 14;
                velZ += forwardZ * (newSpeed - forwardVel) >> 14;
                return;
            }
            // Above top, the excess decays 24 times more slowly.
            if (forwardVel > top) {
                int newSpeed = ((forwardVel - top) * world.decay(-(ms * steerResponse) / 24) >> 16) + top;
                velX += forwardX * (newSpeed - forwardVel) >> 14;
                velZ += forwardZ * (newSpeed - forwardVel) >> 14;
            }
        } else {
            braking = true;
        }
    }

    /** Pursuer mode changes depending on where the player car is. */
    private void updatePursuit(int top) {
        Car player = world.players[0];
        // On the same node as the player while the player is not sliding far, the pursuer switches
        // to ramming and brakes if much faster.
        if (Math.abs(player.slideDrift) < 1000 && Math.abs(nodesAhead) < 1) {
            aiMode = 7;
            if (speed > player.speed + 5000) {
                braking = true;
            }
        }
        if (aiMode == 7) {
            if (cooldown > 0) {
                aiMode = 0;
            }
            return;
        }
        if (aiMode == 1) {
            if (nodesAhead < 8) {
                // Mode 1 picks 2 or 3 about half the time once the player is within 8 nodes.
                aiMode = world.random() >= 0 ? 2 : 3;
                modeTimer = 0;
            }
            return;
        }
        // A player more than one node behind makes the pursuer swap its direction of travel.
        if (nodesAhead < -1 && aiMode != 6) {
            reverseDirection = !reverseDirection;
            return;
        }
        if (!reverseDirection && (aiMode == 6 || aiMode == 5 || aiMode == 0)) {
            int nodes = player.trackIndex - trackIndex;
            if (nodes < -nodeCount >> 1) {
                nodes += nodeCount;
            } else if (nodes > nodeCount >> 1) {
                nodes -= nodeCount;
            }
            // Here gap is the player's lead in units of 256 per node; a negative value means the
            // pursuer is ahead.
            int gap = (nodes << 8) + (player.segmentProgress - segmentProgress >> 6);
            if (gap > -32) {
                curvature >>= 2;
            }
            // Mode 6 ends once the lead is under 250 and brakes while the pursuer is not clearly
            // slower than the player.
            if (aiMode == 6) {
                curvature >>= 2;
                if (gap > -250) {
                    aiMode = 0;
                    return;
                }
                if (speed <= player.speed - 3000) {
                    return;
                }
            } else if (aiMode == 5) {
                // Mode 5 ignores curvature, ends within 74, and keeps braking unless the cars are
                // well apart across the track and the pursuer is slower.
                curvature = 0;
                if (gap > -74) {
                    aiMode = 0;
                    return;
                }
                if (Math.abs(player.lateralOffset - lateralOffset) >= 200 && speed <= player.speed - 200) {
                    return;
                }
            } else {
                // Mode 0 brakes when close and faster by 2000, and moves to mode 5 once more than
                // 120 ahead.
                if (gap < 1024 && speed > player.speed + 2000) {
                    braking = true;
                }
                if (gap >= -120) {
                    return;
                }
                aiMode = 5;
            }
            braking = true;
        }
    }

    private void brakeAi(int ms) {
        // AI braking removes 4 per ms, or 6 for pursuers, and stops at zero.
        int rate = 4;
        if (isPursuer) {
            rate = 6;
        }
        if (forwardVel > 0) {
            int decel = ms * rate;
            if (decel > forwardVel) {
                decel = forwardVel;
            }
            velX -= forwardX * decel >> 14;
            velZ = velZ - (forwardZ * decel >> 14);
        } else if (forwardVel < 0) {
            int decel = ms * rate;
            if (decel > -forwardVel) {
                decel = -forwardVel;
            }
            velX += forwardX * decel >> 14;
            velZ = velZ + (forwardZ * decel >> 14);
        }
    }

    /** Pitch and roll the body from this frame's acceleration. */
    private void applyBodyLean() {
        // Velocity change since updateDirections this tick is the acceleration; forward
        // acceleration pitches the body (except in a stunt) and sideways acceleration rolls it.
        int dvx = velX - prevVelX;
        int dvz = velZ - prevVelZ;
        int accel = dvx * forwardX + dvz * forwardZ >> 14;
        if (!hitFlag) {
            pitchVel += accel << 1;
        }
        int lateral = dvx * sideX + dvz * sideZ >> 14;
        rollVel -= damping * lateral >> 8;
    }

    // ═════════════════════════════════════════════════════════
    //  CAR-TO-CAR COLLISION
    // ═════════════════════════════════════════════════════════

    public void collide(Car other, int ms, int push) {
        // Checks one pair of cars and, on contact, changes both cars' velocities and spin.
        if (disabled) {
            return;
        }
        if (other.disabled) {
            return;
        }
        // Two cars not drawn near the camera for over 2 s skip the test.
        if (other.dormantTime > 2000 && dormantTime > 2000) {
            return;
        }
        int sinA = world.sin(yaw >> 8);
        int cosA = -world.cos(yaw >> 8);
        int sinB = world.sin(other.yaw >> 8);
        int cosB = -world.cos(other.yaw >> 8);
        // Each closing value is the relative velocity on one axis times ms >> 10, the distance
        // covered this frame.
        closingA = (Math.abs(cosA * (velX - other.velX) + sinA * (velZ - other.velZ)) >> 14) * ms >> 10;
        closingB = (Math.abs(-sinA * (velX - other.velX) + cosA * (velZ - other.velZ)) >> 14) * ms >> 10;
        closingC = (Math.abs(cosB * (velX - other.velX) + sinB * (velZ - other.velZ)) >> 14) * ms >> 10;
        closingD = (Math.abs(-sinB * (velX - other.velX) + cosB * (velZ - other.velZ)) >> 14) * ms >> 10;
        short diagonal = world.sineTable[(other.yaw - yaw >> 16 & 0x3f) + 32];
        short along = world.sineTable[other.yaw - yaw >> 16 & 0x7f];
        short across = world.sineTable[(other.yaw - yaw >> 16) + 64 & 0x7f];
        // Each box is projected onto the other's axes; 92682 / 65536 is about the square root of
        // 2, scaling the half-width for the diagonal term.
        extentX = diagonal * (view.getExtentY() * 92682 >> 16) >> 14;
        extentY = along * (view.getExtentX() - view.getExtentY()) >> 14;
        extentZ = across * (view.getExtentX() - view.getExtentY()) >> 14;
        other.extentX = diagonal * (other.view.getExtentY() * 92682 >> 16) >> 14;
        other.extentY = along * (other.view.getExtentX() - other.view.getExtentY()) >> 14;
        other.extentZ = across * (other.view.getExtentX() - other.view.getExtentY()) >> 14;
        deltaX = other.posX - posX;
        deltaZ = other.posZ - posZ;
        offsetA = -deltaX * cosA - deltaZ * sinA >> 14;
        offsetB = deltaX * sinA - deltaZ * cosA >> 14;
        offsetC = deltaX * cosB + deltaZ * sinB >> 14;
        offsetD = -deltaX * sinB + deltaZ * cosB >> 14;
        // Each gap is the centre offset minus both half-extents on one axis; a contact needs all
        // four to be negative after subtracting the closing distance.
        gapA = Math.abs(offsetA) - other.extentX - other.extentY - view.getExtentY();
        gapB = Math.abs(offsetB) - other.extentX - other.extentZ - view.getExtentX();
        gapC = Math.abs(offsetC) - extentX - extentY - other.view.getExtentY();
        gapD = Math.abs(offsetD) - extentX - extentZ - other.view.getExtentX();
        if (gapA - closingA < 0 && gapB - closingB < 0 && gapC - closingC < 0 && gapD - closingD < 0) {
            computeContactNormal(other);
            resolveCollision(other, ms, push);
        }
    }

    /** Choose the axis of least overlap as the contact normal. */
    private void computeContactNormal(Car other) {
        // The axis with the largest gap, the least overlap, becomes the normal, on one of the
        // other car's axes (C, D) or one of this car's (A, B).
        int sinA = world.sin(yaw >> 8);
        int cosA = -world.cos(yaw >> 8);
        int sinB = world.sin(other.yaw >> 8);
        int cosB = -world.cos(other.yaw >> 8);
        normalX = 0;
        normalZ = 1;
        contactX = 0;
        contactZ = 0;
        if (gapC > gapD && gapC > gapA && gapC > gapB || gapC <= gapD && gapD > gapA && gapD > gapB) {
            if (gapC > gapD) {
                contactOnOtherFront(this, other, cosB, sinB);
                return;
            }
            contactOnOtherSide(this, other, cosB, sinB);
            return;
        }
        if (gapA > gapB) {
            contactOnSelfFront(this, other, cosA, sinA);
            return;
        }
        contactOnSelfSide(this, other, cosA, sinA);
    }

    private void contactOnOtherFront(Car self, Car other, int cos, int sin) {
        int reach = self.extentX + self.extentY + self.closingC;
        short s = world.sineTable[(self.yaw - other.yaw >> 16 & 0x7f) + 64];
        int side = s * (self.view.getExtentX() - self.view.getExtentY()) >> 14;
        if (offsetC < 0) {
            reach = -reach;
            side = -side;
            normalX = cos;
            normalZ = sin;
        } else {
            normalX = -cos;
            normalZ = -sin;
        }
        // The axis belongs to the other car, so the normal is flipped to the orientation
        // resolveCollision uses with this car as the first body.
        normalX = -normalX;
        normalZ = -normalZ;
        contactX = self.posX + (cos * reach - sin * side >> 14);
        contactZ = self.posZ + (sin * reach + cos * side >> 14);
        contactDepth = gapC;
        contactSpeed = closingC;
    }

    private void contactOnOtherSide(Car self, Car other, int cos, int sin) {
        int reach = self.extentX + self.extentZ + self.closingD;
        short s = world.sineTable[((other.yaw - self.yaw >> 16) + 64 & 0x7f) + 64];
        int side = s * (self.view.getExtentX() - self.view.getExtentY()) >> 14;
        if (offsetD < 0) {
            reach = -reach;
            side = -side;
            normalX = -sin;
            normalZ = cos;
        } else {
            normalX = sin;
            normalZ = -cos;
        }
        normalX = -normalX;
        normalZ = -normalZ;
        contactX = self.posX + (cos * side - sin * reach >> 14);
        contactZ = self.posZ + (sin * side + cos * reach >> 14);
        contactDepth = gapD;
        contactSpeed = closingD;
    }

    private void contactOnSelfFront(Car self, Car other, int cos, int sin) {
        int reach = other.extentX + other.extentY + other.closingA;
        short s = world.sineTable[(other.yaw - self.yaw >> 16 & 0x7f) + 64];
        int side = s * (other.view.getExtentX() - other.view.getExtentY()) >> 14;
        if (offsetA < 0) {
            reach = -reach;
            side = -side;
            normalX = cos;
            normalZ = sin;
        } else {
            normalX = -cos;
            normalZ = -sin;
        }
        contactX = other.posX + (cos * reach - sin * side >> 14);
        contactZ = other.posZ + (sin * reach + cos * side >> 14);
        contactDepth = gapA;
        contactSpeed = closingA;
    }

    private void contactOnSelfSide(Car self, Car other, int cos, int sin) {
        int reach = other.extentX + other.extentZ + other.closingB;
        short s = world.sineTable[((self.yaw - other.yaw >> 16) + 64 & 0x7f) + 64];
        int side = s * (other.view.getExtentX() - other.view.getExtentY()) >> 14;
        if (offsetB < 0) {
            reach = -reach;
            side = -side;
            normalX = -sin;
            normalZ = cos;
        } else {
            normalX = sin;
            normalZ = -cos;
        }
        contactX = other.posX + (cos * side - sin * reach >> 14);
        contactZ = other.posZ + (sin * side + cos * reach >> 14);
        contactDepth = gapB;
        contactSpeed = closingB;
    }

    private void resolveCollision(Car other, int ms, int push) {
        // After this, penetration equals minus the original gap: gap -20 with closing 5 gives
        // depth -25, then penetration 25 - 5 = 20. At 16 ms that adds restitution 20 × 16 >> 2 =
        // 80.
        contactDepth -= contactSpeed;
        int penetration = -contactDepth - contactSpeed;
        // Overlap deeper than the closing distance adds a restitution term of penetration × ms/4
        // that pushes the cars apart.
        int restitution = penetration < 0 ? 0 : penetration * ms >> 2;
        int separation = contactDepth + contactSpeed;
        // A positive gap becomes slack, which cuts the impulse for cars that are still apart.
        int slack = separation < 0 ? 0 : separation * push >> 6;
        // Closing speed along the normal; when positive, both cars try to score crash damage.
        int closing = (velX - other.velX) * normalX + (velZ - other.velZ) * normalZ >> 14;
        if (closing > 0) {
            other.applyCrashScore(closing, this);
            applyCrashScore(closing, other);
        }
        int armA = normalZ * (contactX - posX) - normalX * (contactZ - posZ) >> 14;
        int armB = normalZ * (contactX - other.posX) - normalX * (contactZ - other.posZ) >> 14;
        // The spin impulse takes off the normal speed already produced by each car's rotation
        // about its centre, through lever arms armA and armB.
        int spinImpulse = closing - ((armA * (yawVel >> 8) - armB * (other.yawVel >> 8) >> 8) * 1608 >> 16) - slack;
        if (spinImpulse > 0) {
            applySpinImpulse(this, other, spinImpulse, armA, armB);
        }
        // Closing speed is measured again after the spin, and the linear impulse adds restitution.
        int closingAfter = (velX - other.velX) * normalX + (velZ - other.velZ) * normalZ >> 14;
        int impulse = closingAfter - ((armA * (yawVel >> 8) - armB * (other.yawVel >> 8) >> 8) * 1608 >> 16) - slack + restitution;
        if (impulse > 0) {
            applyImpactImpulse(this, other, impulse);
        }
    }

    private void applySpinImpulse(Car first, Car second, int impulse, int armA, int armB) {
        // This car's drift mode decides whether a spin contact knocks traction; pursuers never
        // lose it.
        if (!driftMode) {
            if (!first.isPursuer) {
                first.traction = 1024;
            }
            if (!second.isPursuer) {
                second.traction = 1024;
            }
        }
        // Each car's spin is scaled by the other's mass.
        int share = (impulse << 8) / (first.mass + second.mass);
        first.yawVel += armA * share * second.mass >> 14;
        second.yawVel -= armB * share * first.mass >> 14;
    }

    private void applyImpactImpulse(Car first, Car second, int impulse) {
        if (!first.isPursuer) {
            first.traction = 1024;
        }
        if (!second.isPursuer) {
            second.traction = 1024;
        }
        exchangeMomentum(first, second, impulse);
    }

    /** Damage from pursuers hitting the player; enough of it ends the chase. */
    private void applyCrashScore(int impact, Car other) {
        // Damage counts only for the player, during the race, on even frames, and from a pursuer;
        // calls with no other car return before anything changes.
        if (!isPlayer) {
            return;
        }
        if (world.racePhase != 1) {
            return;
        }
        if ((world.frameCount & 1) != 0) {
            return;
        }
        if (other == null) {
            return;
        }
        if (!other.isPursuer) {
            return;
        }
        // Damage below 1000 is ignored and above 15000 capped; over 7000, the screen shakes and
        // the car is bounced. Six capped hits (90000) reach the 89600 takedown.
        int damage = (int) (world.damageScale * impact);
        if (damage < 1000) {
            return;
        }
        if (damage > 15000) {
            damage = 15000;
        }
        if (damage > 7000 && other != null) {
            world.screenShake = 450;
            velY += damage >> 4;
            pitchVel += world.random() & 0x1ff;
        }
        if (takedownDamage < 89600) {
            takedownDamage += damage;
        }
        if (takedownDamage >= 89600) {
            // A takedown puts every pursuer up to carCount into mode 4, which brakes without
            // steering.
            for (int i = 0; i < world.raceSettings.carCount; i++) {
                world.pursuers[i].aiMode = 4;
            }
            world.setGameState(MainCanvas.RACE_TAKEDOWN);
        }
    }

    private void exchangeMomentum(Car first, Car second, int impulse) {
        // Integer division means an impulse smaller than the mass total (224 by default) changes
        // no velocity, though roll still changes. An impulse of 4480 gives share 20, and a full
        // normal of 16384 then changes velocity by 16384 × 20 × 112 >> 15 = 1120.
        int share = impulse / (first.mass + second.mass);
        first.velX -= normalX * share * second.mass >> 15;
        first.velZ -= normalZ * share * second.mass >> 15;
        second.velX += normalX * share * first.mass >> 15;
        second.velZ += normalZ * share * first.mass >> 15;
        first.rollVel += impulse * (-normalX * first.forwardZ + normalZ * first.forwardX >> 14) >> 15;
        second.rollVel += impulse * (normalX * second.forwardZ - normalZ * second.forwardX >> 14) >> 15;
    }

    // ═════════════════════════════════════════════════════════
    //  ROTATION / TRANSFORM / RENDERING
    // ═════════════════════════════════════════════════════════

    private void updateCameraDistance() {
        // Manhattan distance is used instead of a true distance, which avoids squaring large
        // values.
        cameraDistance = Math.abs(posX - world.cameraX) + Math.abs(posZ - world.cameraZ);
    }

    public void integrateRotation(int ms) {
        updateCameraDistance();
        pitch += pitchVel * ms;
        roll += rollVel * ms;
        // Each angle advances by its rate once per millisecond of the frame.
        if (groundContacts >= 0) {
            yaw = yaw + yawVel * ms;
        } else {
            yaw = yaw + (yawVel * ms >> 1);
        }
        if (hitFlag) {
            updateStunt(ms);
        }
        // The clamps run after the transform is built, so a pitch or roll past 45 degrees
        // (2097152) is drawn for one frame before being held.
        updateTransform();
        if (pitch > 2097152) {
            pitch = 2097152;
        } else if (pitch < -2097152) {
            pitch = -2097152;
        }
        if (roll > 2097152) {
            roll = 2097152;
        } else if (roll < -2097152) {
            roll = -2097152;
        }
    }

    private void updateStunt(int ms) {
        // Rotation is summed until it reaches a full turn (16777216). Past 6553600 (140.6 degrees)
        // of pitch, gravity acts and velY stops below height 10; before that, height follows velY.
        crashPitchAcc += pitchVel * ms;
        crashYawAcc += yawVel * ms;
        if (Math.abs(crashPitchAcc) > 16777216) {
            hitFlag = false;
            crashPitchAcc = 0;
            world.stuntActive = false;
        } else if (Math.abs(crashPitchAcc) > 6553600) {
            velY -= 3584 * ms >> 10;
            if (height < 10) {
                velY = 0;
            }
        } else {
            height += velY * ms >> 10;
        }
        if (Math.abs(crashYawAcc) > 16777216) {
            hitFlag = false;
            crashYawAcc = 0;
            world.stuntActive = false;
        }
        // During a stunt, roll is held within ±1048576 (22.5 degrees).
        if (roll > 1048576) {
            roll = 1048576;
        } else if (roll < -1048576) {
            roll = -1048576;
        }
    }

    public void updateTransform() {
        transform.setIdentity();
        // 0.00390625 is 1/256 from world units to scene units, and 2.1457672e-05 is 360 / 2^24
        // from the 24-bit circle to degrees; rotations go yaw, then pitch, then roll.
        transform.postTranslate(posX * 0.00390625F, height * 0.00390625F, posZ * 0.00390625F);
        transform.postRotate(yaw * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        transform.postRotate(pitch * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
        transform.postRotate(roll * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
    }

    /** Angle between the car's heading and the direction to the given point. */
    private int headingToPoint(int x, int z) {
        int direction = world.atan2(posX - x, posZ - z) & 0xffffff;
        // The result is a 24-bit relative angle with a half turn added, so it stays in 0 to
        // 16777215.
        return (yaw & 0xffffff) - direction + 8388608 & 0xffffff;
    }

    public void render() {
        if (disabled) {
            return;
        }
        // In view mode 2 during the race, the player's own car is not drawn once the camera blend
        // is 0, though it still counts as recently drawn.
        if (world.viewMode == 2 && (isPlayer || world.raceSettings.mode == 2 && role == 0) && world.racePhase == 1 && world.cameraBlend == 0.0F) {
            dormantTime = 0;
            return;
        }
        int camX = -world.sin(world.cameraYaw >> 8);
        int camZ = -world.cos(world.cameraYaw >> 8);
        // A car more than 1536 units behind the camera plane (25165824 / 16384) is culled, as is
        // any car beyond 25000 Manhattan units.
        behindCamera = (posX - world.cameraX) * camX + (posZ - world.cameraZ) * camZ < -25165824;
        if (!behindCamera && cameraDistance < 25000) {
            dormantTime = 0;
            if (cameraDistance < 8000 && world.racePhase == 1) {
                this.view.updateShadowMesh(wheels, yaw);
            }
            int toLight = headingToPoint(world.lightX, world.lightZ);
            if (world.racePhase == 1) {
                // Adding 1048576 (22.5 degrees) before dividing into eight 45-degree sectors
                // centres each sector on its direction; each sector selects one 4-bit field of the
                // packed constant.
                int sector = (toLight + 1048576 & 0xffffff) >> 21;
                renderFlags = 1717606800 >> (sector << 2) & 0xf;
                // The player car on the ground in sector 0 uses 3, and in the air uses 15.
                if (isPlayer) {
                    if (!isAirborne()) {
                        if (sector == 0) {
                            renderFlags = 3;
                        }
                    } else {
                        renderFlags = 15;
                    }
                }
            } else {
                renderFlags = 15;
            }
            this.view.render(transform, braking, cameraDistance, renderFlags);
            if (braking) {
                this.view.renderSkidMarks(transform, wheels, height);
            }
            if ((world.raceSettings.mode == 2 || isPlayer) && (world.optionFlags & 0x1000) != 4096 && boostState == 1) {
                this.view.renderBoostFlame(transform);
            }
            // Particles are drawn from slot 9 down to 0; alpha goes from 192 at spawn to nearly
            // 448 as life runs out.
            for (int i = 9; i >= 0; i--) {
                if (particles[i].life > 0) {
                    int alpha = (particles[i].maxLife - particles[i].life) * 256 / particles[i].maxLife + 128 + 64;
                    this.view.renderSprite(particles[i].type, particles[i].x, particles[i].y, particles[i].z, alpha);
                }
            }
        }
    }

    public void emitWheelSmoke(int wheel) {
        // random & 0x4000 is 0 or 16384, so each jitter is ±8192 in the wheel scale, ±32 world
        // units; the smoke sits halfway between the car centre and the jittered wheel.
        int jitterX = (world.random() & 0x4000) - 8192;
        int jitterZ = (world.random() & 0x4000) - 8192;
        spawnParticle(0, 250, 2000, posX + (wheels[wheel].posX + jitterX >> 8) >> 1, posZ - (wheels[wheel].posY + jitterZ >> 8) >> 1, (wheels[wheel].height >> 8) + 15);
    }

    /** Reuse the particle with the least life left. */
    private void spawnParticle(int type, int cost, int life, int x, int z, int y) {
        // The slot with the least life is reused, the lowest index on ties; since lives are never
        // negative, a slot is always found.
        int lowest = 268435455;
        int slot = -1;
        for (int i = 0; i < 10; i++) {
            if (particles[i].life < lowest) {
                lowest = particles[i].life;
                slot = i;
            }
        }
        particleBudget += cost;
        particles[slot].x = x;
        particles[slot].z = z;
        particles[slot].y = y;
        particles[slot].life = life;
        particles[slot].maxLife = life;
        particles[slot].type = type;
        // Type 1 rises at a fixed rate; other types take half the car's velocity, and since tick
        // moves particles by >> 11 they travel at a quarter of the car's rate.
        if (type == 1) {
            particles[slot].velX = 0;
            particles[slot].velY = -700;
            particles[slot].velZ = 0;
        } else {
            particles[slot].velX = velX >> 1;
            particles[slot].velY = velY >> 1;
            particles[slot].velZ = velZ >> 1;
        }
    }

    /** Player car speed in display units. */
    public int playerSpeedDisplay() {
        // Always reads world.players[0]; speed 14000 gives 14000 × 1000 >> 10 = 13671, then × 572
        // >> 16 = 119.
        return (world.players[0].speed * 1000 >> 2 >> 8) * 572 >> 16;
    }
}
