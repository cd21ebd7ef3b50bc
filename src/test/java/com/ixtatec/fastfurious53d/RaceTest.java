package com.ixtatec.fastfurious53d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RaceTest
{
    MainCanvas game;

    @After
    public void backToTheMenu() throws Exception
    {
        game.endRace();
    }

    private Car start(int mode) throws Exception
    {
        game = Host.menu();
        // Seeded before startRace so every run drives the same race and the fixed timings below
        // hold.
        game.rng = new java.util.Random(1);
        game.startRace(mode);
        return game.playerCar;
    }

    @Test
    public void aRaceDrivesByKeysAndTheAiRacersFinish() throws Exception
    {
        Car player = start(0);
        Host.drive(game, Host.FIRE, 3900);
        assertEquals(0, player.speed);
        assertEquals(0, game.cars[1].speed);

        Host.drive(game, 0, 3000);
        assertTrue(player.speed > 5000);
        int yaw = player.yaw;
        Host.drive(game, Host.LEFT, 600);
        // 1 << 20 is 1048576 yaw units.
        assertTrue(Math.abs(player.yaw - yaw) > 1 << 20);

        // Held against the wall: no wheel ever leaves the ground.
        for (int t = 0; t < 6000; t += 500)
        {
            Host.drive(game, Host.LEFT, 500);
            for (int w = 0; w < 4; w++)
            {
                assertNotEquals(-1, player.wheels[w].triangle);
            }
        }

        // finished[i] is the loop time of the step where car i got its place, plus one: placing in
        // the first step gives 1, and 0 means not yet.
        int[] finished = new int[5];
        for (int t = 0; t < 100000; t += 1000)
        {
            Host.drive(game, 0, 1000);
            for (int i = 1; i < 5; i++)
            {
                if (finished[i] == 0 && game.cars[i].finishPlace != 0)
                {
                    finished[i] = t + 1;
                }
            }
        }
        // Places follow the order in which the racers ran past the last node.
        for (int i = 1; i < 5; i++)
        {
            assertTrue(finished[i] > 0);
            for (int j = 1; j < 5; j++)
            {
                // Cars placed within the same 1000 ms step may come in either order; one placed a
                // step earlier must hold the lower place.
                assertTrue(finished[i] >= finished[j] || game.cars[i].finishPlace < game.cars[j].finishPlace);
            }
        }
        assertEquals(0, game.cars[5].finishPlace);
    }

    @Test
    public void aHeldDriftBanksAScore() throws Exception
    {
        Car player = start(1);
        Host.drive(game, 0, 5000);
        Host.drive(game, Host.RIGHT, 1200);
        Host.drive(game, 0, 2000);

        assertTrue(player.totalScore > 0);
    }

    @Test
    public void pursuersHitsEndTheChase() throws Exception
    {
        Car player = start(2);
        Host.drive(game, 0, 200000);

        assertEquals(MainCanvas.RACE_TAKEDOWN, game.gameState);
        assertTrue(player.takedownDamage >= 89600);
        for (int i = 0; i < 3; i++)
        {
            assertEquals(4, game.pursuers[i].aiMode);
        }
    }

    @Test
    public void aCarOnItsRoofIsPutBackOnItsNode() throws Exception
    {
        Car player = start(0);
        Host.drive(game, 0, 4100);
        player.roll = 8388608;
        player.updateTransform();

        Host.drive(game, 0, 4500);

        assertTrue(Math.abs(player.roll) < 1 << 20);
        assertTrue(game.flipTime < 4000);
    }

    @Test
    public void aCarHeldBetweenWallsIsPutBackOnItsNode() throws Exception
    {
        Car player = start(0);
        for (int i = 1; i < 10; i++)
        {
            game.cars[i].disabled = true;
        }
        // Walls on every edge but those leading out of the node's own floor, so that the car is
        // still blocked once it is put back there.
        int floor = game.mainTrack[player.trackIndex * 5 + 3];
        // Saved here and put back in the finally block, so later tests get the unedited terrain.
        short[][] neighbours = new short[game.terrain.triangleCount][];
        for (int i = 0; i < neighbours.length; i++)
        {
            neighbours[i] = game.terrain.triangles[i].neighbors;
            game.terrain.triangles[i].neighbors = i == floor ? neighbours[i] : new short[] { -1, -1, -1 };
        }

        // Blocked wheel pairs add up wallTime; past 4000 ms the car is respawned, which clears it.
        int blocked = 0;
        try
        {
            // Stops at the first frame where wallTime falls, which is the respawn, or after 5000
            // ms of race time; blocked keeps the value just before the fall.
            while (game.wallTime >= blocked && game.raceTime < 5000)
            {
                blocked = game.wallTime;
                Host.drive(game, 0, 33);
            }
        }
        finally
        {
            for (int i = 0; i < neighbours.length; i++)
            {
                game.terrain.triangles[i].neighbors = neighbours[i];
            }
        }
        assertTrue(blocked > 3900);
        // Put back, the car is still blocked and the timer counts again from 0.
        assertTrue(game.wallTime > 0 && game.wallTime < blocked);
        // The respawn faces the car along the node, as the start does.
        assertEquals((game.mainTrack[player.trackIndex * 5 + 2] & 0xFFFF) + 16384 << 8, player.yaw);
    }

    @Test
    public void carsBackOverTwoNodesThatMeet() throws Exception
    {
        Car player = start(0);
        Car traffic = game.cars[5];
        short[] main = (short[]) game.mainTrack.clone(), alt = (short[]) game.altLine.clone();
        // Node 0 is moved onto node 1, and alternative node 38 onto 39. The player reverses from
        // node 1 over them, and the traffic car drives from node 40 over them.
        System.arraycopy(main, 5, game.mainTrack, 0, 2);
        System.arraycopy(alt, 39 * 5, game.altLine, 38 * 5, 2);
        try
        {
            Host.drive(game, Host.DOWN, 7000);
        }
        finally
        {
            System.arraycopy(main, 0, game.mainTrack, 0, main.length);
            System.arraycopy(alt, 0, game.altLine, 0, alt.length);
        }
        assertTrue(player.goingBackward);
        assertTrue(traffic.goingBackward);
        assertTrue(traffic.trackIndex < 39);
    }
}
