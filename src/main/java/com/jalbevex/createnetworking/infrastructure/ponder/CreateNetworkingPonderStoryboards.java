/*
 * Builds the Ponder tutorial scenes for the network limiter, the contract anchor, the compact
 * fuse, a redstone-and-clutch fuse, and a shaft bypass around a limiter. Each public method takes
 * the scene builder and helper, wraps them in a CreateSceneBuilder, and sets the title, base
 * plate, scale and sometimes the camera. It then places or reveals blocks, sets kinetic speeds,
 * and shows outlines and text separated by idle pauses before calling markAsFinished. The private
 * helpers build the block states those scenes place. Most helpers set a property only when the
 * state has it, so an absent property leaves the block's default.
 */
package com.jalbevex.createnetworking.infrastructure.ponder;

import com.jalbevex.createnetworking.content.compactfuse.CompactFuseBlock;
import com.jalbevex.createnetworking.content.compactfuse.CompactFuseVisualState;
import com.jalbevex.createnetworking.content.contractanchor.AnchorVisualState;
import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorBlock;
import com.jalbevex.createnetworking.content.networklimiter.LimiterVisualState;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlock;
import com.jalbevex.createnetworking.registry.ModBlocks;
import com.jalbevex.createnetworking.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RedstoneSide;

/**
 * Only holds static scene builders and state helpers, so it is final and carries no state between
 * scenes.
 */
public final class CreateNetworkingPonderStoryboards {
    /**
     * The private constructor keeps the holder from being instantiated.
     */
    private CreateNetworkingPonderStoryboards() {
    }

    /**
     * Limiter scene on one X-axis row at y=1, z=2: two input shafts at x=1..2, the limiter at x=3
     * and the output shaft at x=4. The limiter runs through OFF, then INPUT, then OVERLOAD, and is
     * always built with inverted=true. Speeds follow that: the row is still, then it turns at 32,
     * then only the output shaft stops.
     */
    public static void networkLimiter(SceneBuilder scene, SceneBuildingUtil util) {

        // The Create-specific calls used below, such as setKineticSpeed and the rotation
        // indicators, come from this wrapper rather than the plain SceneBuilder.
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title("network_limiter", "Import contracts with Network Limiters");
        // A 6x6 plate starting at grid origin, which leaves room for the four-block row at x=1..4.
        builder.configureBasePlate(0, 0, 6);
        builder.scaleSceneView(0.86f);

        BlockPos in1 = util.grid().at(1, 1, 2);
        BlockPos in2 = util.grid().at(2, 1, 2);
        BlockPos limiter = util.grid().at(3, 1, 2);
        BlockPos out = util.grid().at(4, 1, 2);

        // Layer 0 is the floor under the row; it is filled with smooth stone and revealed first.
        Selection baseplate = util.select().layer(0);
        Selection inputShafts = util.select().fromTo(in1, in2);
        Selection limiterSelection = util.select().position(limiter);
        Selection outputShaft = util.select().position(out);
        // Spans x=1..4 and so covers the limiter as well as both shaft groups, which lets one
        // speed call start or stop the whole row.
        Selection line = util.select().fromTo(in1, out);

        // Passing false places these blocks without particles; they are placed before any
        // showSection so they already have their final look when they drop in.
        builder.world().setBlocks(baseplate, Blocks.SMOOTH_STONE.defaultBlockState(), false);
        builder.world().setBlocks(inputShafts, shaftX(), false);
        builder.world().setBlock(limiter, limiterState(LimiterVisualState.OFF, Direction.Axis.X, true), false);
        builder.world().setBlock(out, shaftX(), false);
        // The row starts at zero so nothing turns until the limiter switches to INPUT.
        builder.world().setKineticSpeed(line, 0.0f);

        // The floor rises up and then each part drops in turn, with short idles between them so
        // the order of reveal is readable.
        builder.world().showSection(baseplate, Direction.UP);
        builder.idle(5);
        builder.world().showSection(inputShafts, Direction.DOWN);
        builder.idle(8);
        builder.world().showSection(limiterSelection, Direction.DOWN);
        builder.idle(8);
        builder.world().showSection(outputShaft, Direction.DOWN);
        builder.idle(12);

        // Each outline gets a fresh Object as its slot key so the input and output outlines
        // coexist instead of one replacing the other; both last 80 ticks.
        builder.overlay().showOutline(PonderPalette.INPUT, new Object(), inputShafts, 80);
        builder.overlay().showOutline(PonderPalette.OUTPUT, new Object(), outputShaft, 80);
        builder.overlay()
                .showText(90)
                .text("IN is the provider side. OUT is the customer side.")
                .pointAt(util.vector().topOf(limiter))
                .placeNearTarget();
        // The idle of 100 outlasts the 90-tick text so it fades before the next step starts.
        builder.idle(100);

        // The lamp change and the start of rotation are issued together, so the INPUT lamp and the
        // turning row appear in the same moment.
        builder.world().setBlock(limiter, limiterState(LimiterVisualState.INPUT, Direction.Axis.X, true), false);
        builder.world().setKineticSpeed(line, 32.0f);
        builder.effects().rotationDirectionIndicator(in1);
        builder.effects().rotationDirectionIndicator(out);
        builder.effects().indicateSuccess(limiter);

        builder.overlay()
                .showText(95)
                .text("The active lamp points toward the customer side.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().topOf(limiter))
                .placeNearTarget();
        builder.idle(105);

        // Shows a right-click with the Limiter Controller pointing down onto the top face of the
        // limiter for 55 ticks; the short idle after it lets the hint appear before the text.
        builder.overlay()
                .showControls(util.vector().blockSurface(limiter, Direction.UP), net.createmod.catnip.math.Pointing.DOWN, 55)
                .rightClick()
                .withItem(new ItemStack(ModItems.LIMITER_CONTROLLER.get()));
        builder.idle(10);
        builder.overlay()
                .showText(95)
                .text("Use the Limiter Controller to set the SU limit or flip IN and OUT.")
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().topOf(limiter))
                .placeNearTarget();
        builder.idle(105);

        // The keyframe lets the viewer jump straight to the overload part.
        builder.addKeyframe();
        builder.world().setBlock(limiter, limiterState(LimiterVisualState.OVERLOAD, Direction.Axis.X, true), false);
        // Only the output position is set to zero; both input shafts and the limiter keep the 32
        // set earlier, which is the point the text makes.
        builder.world().setKineticSpeed(outputShaft, 0.0f);
        // Particles at the limiter use the given RGB value and a count of 24.
        builder.effects().createRedstoneParticles(limiter, 0xff5533, 24);
        builder.overlay().showOutline(PonderPalette.RED, new Object(), outputShaft, 80);
        builder.overlay()
                .showText(95)
                .text("If the customer imports too much, only the OUT side is stopped.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().topOf(out))
                .placeNearTarget();
        builder.idle(105);

        builder.markAsFinished();
    }

    /**
     * Anchor scene on one X-axis row: input shaft at x=1, anchor at x=2, limiter at x=3, output
     * shaft at x=4. Unlike the limiter scene, the row already turns at 32 from the start with the
     * anchor ACTIVE and the limiter INPUT. After the keyframe, the anchor shows DENIED, the
     * limiter shows OVERLOAD and only the output shaft stops.
     */
    public static void contractAnchor(SceneBuilder scene, SceneBuildingUtil util) {

        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title("contract_anchor", "Provider-side reservation with Contract Anchors");
        builder.configureBasePlate(0, 0, 6);
        builder.scaleSceneView(0.86f);

        BlockPos in = util.grid().at(1, 1, 2);
        BlockPos anchor = util.grid().at(2, 1, 2);
        BlockPos limiter = util.grid().at(3, 1, 2);
        BlockPos out = util.grid().at(4, 1, 2);

        Selection baseplate = util.select().layer(0);
        Selection inputShaft = util.select().position(in);
        Selection anchorSelection = util.select().position(anchor);
        Selection limiterSelection = util.select().position(limiter);
        Selection outputShaft = util.select().position(out);
        // Covers x=1..4, so the single speed call turns anchor and limiter as well as the shafts.
        Selection line = util.select().fromTo(in, out);

        builder.world().setBlocks(baseplate, Blocks.SMOOTH_STONE.defaultBlockState(), false);
        builder.world().setBlock(in, shaftX(), false);
        builder.world().setBlock(anchor, anchorState(AnchorVisualState.ACTIVE, Direction.Axis.X), false);
        builder.world().setBlock(limiter, limiterState(LimiterVisualState.INPUT, Direction.Axis.X, true), false);
        builder.world().setBlock(out, shaftX(), false);
        // Rotation is set before anything is revealed, so each part is already turning as it drops
        // in.
        builder.world().setKineticSpeed(line, 32.0f);

        builder.world().showSection(baseplate, Direction.UP);
        builder.idle(5);
        builder.world().showSection(inputShaft, Direction.DOWN);
        builder.idle(8);
        builder.world().showSection(anchorSelection, Direction.DOWN);
        builder.idle(8);
        builder.world().showSection(limiterSelection, Direction.DOWN);
        builder.idle(8);
        builder.world().showSection(outputShaft, Direction.DOWN);
        builder.idle(12);

        // Three outlines with separate slot keys mark input, anchor and output at once for 75
        // ticks.
        builder.overlay().showOutline(PonderPalette.INPUT, new Object(), inputShaft, 75);
        builder.overlay().showOutline(PonderPalette.GREEN, new Object(), anchorSelection, 75);
        builder.overlay().showOutline(PonderPalette.OUTPUT, new Object(), outputShaft, 75);
        builder.overlay()
                .showText(95)
                .text("The Contract Anchor sits on the provider side before the limiter.")
                .pointAt(util.vector().topOf(anchor))
                .placeNearTarget();
        builder.idle(105);

        builder.overlay()
                .showText(100)
                .text("The limiter lamp still points toward the customer output.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().topOf(limiter))
                .placeNearTarget();
        builder.idle(110);

        // The overload step begins here so the keyframe skips to it.
        builder.addKeyframe();
        // Anchor and limiter change state before the output speed drops, and all three changes are
        // issued in the same tick.
        builder.world().setBlock(anchor, anchorState(AnchorVisualState.DENIED, Direction.Axis.X), false);
        builder.world().setBlock(limiter, limiterState(LimiterVisualState.OVERLOAD, Direction.Axis.X, true), false);
        builder.world().setKineticSpeed(outputShaft, 0.0f);
        // Both particle bursts use the same RGB value and a count of 18, marking the two blocks
        // involved in the refusal.
        builder.effects().createRedstoneParticles(anchor, 0xff3333, 18);
        builder.effects().createRedstoneParticles(limiter, 0xff3333, 18);
        builder.overlay()
                .showText(100)
                .text("If the contract overloads, the customer side is stopped while the provider side remains available.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().topOf(limiter))
                .placeNearTarget();
        builder.idle(110);

        builder.markAsFinished();
    }


    /**
     * Traditional fuse scene over an 8x8 plate viewed from a rotated camera. It does not place a
     * floor: it reveals the region 0..7 by 0..4 by 0..8 with whatever blocks the scene world
     * already holds there. It then edits blocks to show more crushing wheels being added and,
     * after a second keyframe, the tripped piston, powered redstone, powered clutch and stopped
     * machine side.
     */
    public static void mechanicalFuseComparison(SceneBuilder scene, SceneBuildingUtil util) {

        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title("tjc_sicherung", "Traditional mechanical fuse");
        builder.configureBasePlate(0, 0, 8);
        builder.scaleSceneView(0.58f);
        // Turns the camera by 205 degrees around the vertical axis.
        builder.rotateCameraY(205);

        // The full region runs to z=8, which includes the second pair of crushing wheels added
        // later.
        Selection whole = util.select().fromTo(
                util.grid().at(0, 0, 0),
                util.grid().at(7, 4, 8)
        );

        Selection sandBlock = util.select().fromTo(
                util.grid().at(0, 1, 0),
                util.grid().at(5, 3, 4)
        );

        // Spans x=4..6, y=1..2, z=5..8, which holds both crushing-wheel pairs and their
        // controllers; this is the part that stops when the fuse trips.
        Selection measuredParts = util.select().fromTo(
                util.grid().at(4, 1, 5),
                util.grid().at(6, 2, 8)
        );

        // The two wheels of the first pair sit at x=4 and x=6 on row z=7; they get opposite signs
        // below.
        Selection wheels7a = util.select().position(util.grid().at(4, 2, 7));
        Selection wheels7b = util.select().position(util.grid().at(6, 2, 7));
        // Covers x=4..6 on row z=8, so it also includes the controller at x=5 between the extra
        // wheels.
        Selection extraWheels = util.select().fromTo(
                util.grid().at(4, 2, 8),
                util.grid().at(6, 2, 8)
        );
        Selection extraWheel = util.select().position(util.grid().at(4, 2, 8));
        Selection extraWheelB = util.select().position(util.grid().at(6, 2, 8));

        BlockPos pistonFoot = util.grid().at(2, 1, 4);
        BlockPos pistonHead = util.grid().at(2, 2, 4);
        BlockPos raisedSand = util.grid().at(2, 3, 4);
        BlockPos leverPlate = util.grid().at(2, 2, 2);
        BlockPos redstoneWire = util.grid().at(3, 3, 4);
        BlockPos redstoneRun = util.grid().at(4, 2, 4);
        BlockPos clutch = util.grid().at(5, 1, 4);
        BlockPos controller7 = util.grid().at(5, 2, 7);
        BlockPos controller8 = util.grid().at(5, 2, 8);

        builder.world().showSection(whole, Direction.DOWN);
        // All parts first get 32, and the following two calls override the first wheel pair: later
        // speed calls win, so x=4 ends at -32 and x=6 at 32.
        builder.world().setKineticSpeed(whole, 32.0f);
        builder.world().setKineticSpeed(wheels7a, -32.0f);
        builder.world().setKineticSpeed(wheels7b, 32.0f);
        builder.idle(15);

        builder.overlay()
                .showText(105)
                .text("A traditional Create fuse needs a Stressometer, Comparator logic, Redstone, a Piston and a Clutch.")
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().centerOf(util.grid().at(3, 2, 4)))
                .placeNearTarget();
        builder.idle(110);

        builder.overlay()
                .showText(100)
                .text("In normal operation, the source and the machine branch run together.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(util.grid().at(5, 2, 6)))
                .placeNearTarget();
        builder.idle(100);

        builder.addKeyframe();
        // Adds the second wheel pair at x=4 and x=6 on row z=8 with a valid controller between
        // them. The speed calls then follow the same pattern as the first pair: 32 across the row,
        // then -32 for x=4 and 32 for x=6.
        builder.world().setBlock(util.grid().at(4, 2, 8), crushingWheelZ(), false);
        builder.world().setBlock(controller8, crushingWheelController(true), false);
        builder.world().setBlock(util.grid().at(6, 2, 8), crushingWheelZ(), false);
        builder.world().setKineticSpeed(extraWheels, 32.0f);
        builder.world().setKineticSpeed(extraWheel, -32.0f);
        builder.world().setKineticSpeed(extraWheelB, 32.0f);


        builder.overlay()
                .showText(100)
                .text("Adding more Crushing Wheels increases the load until the fuse mechanism trips.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(util.grid().at(5, 2, 8)))
                .placeNearTarget();
        builder.idle(75);

        builder.addKeyframe();
        // The sticky piston at (2,1,4) is placed already extended and facing up, with its head
        // above it at (2,2,4) and sand raised to (2,3,4), so the tripped layout appears in one
        // step.
        builder.world().setBlock(pistonFoot, Blocks.STICKY_PISTON.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.UP)
                .setValue(BlockStateProperties.EXTENDED, true), false);
        builder.world().setBlock(pistonHead, pistonHeadUp(), false);
        builder.world().setBlock(raisedSand, Blocks.SAND.defaultBlockState(), false);
        // Three wire pieces with power 11, 14 and 15 each set their side connections directly
        // through redstoneWireState, in north, east, south, west order.
        builder.world().setBlock(leverPlate, redstoneWireState("side", "none", "side", "none", 11), false);
        builder.world().setBlock(redstoneRun, redstoneWireState("none", "side", "none", "up", 14), false);
        builder.world().setBlock(redstoneWire, redstoneWireState("none", "side", "none", "side", 15), false);
        // The clutch at (5,1,4) is set powered, and both wheel controllers are set to valid=false
        // in the same step.
        builder.world().setBlock(clutch, clutchState(true), false);
        builder.world().setBlock(controller7, crushingWheelController(false), false);
        builder.world().setBlock(controller8, crushingWheelController(false), false);


        // Particles at the piston base use the given RGB value and a count of 24.
        builder.effects().createRedstoneParticles(pistonFoot, 0xff5533, 24);

        // Only the measured wheel region stops; every other block keeps the 32 set at the start.
        builder.world().setKineticSpeed(measuredParts, 0.0f);
        builder.overlay().showOutline(PonderPalette.RED, new Object(), measuredParts, 95);
        builder.overlay()
                .showText(115)
                .text("The piston raises the sand, the Redstone signal reaches the Clutch, and only the machine side behind the Clutch stops.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(clutch))
                .placeNearTarget();
        builder.idle(125);

        builder.overlay()
                .showText(95)
                .text("The Compact Fuse keeps this behavior, but compresses it into a single block.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(clutch))
                .placeNearTarget();
        builder.idle(105);

        builder.markAsFinished();
    }

    /**
     * Tripped traditional fuse shown from the scene world's existing blocks without editing any of
     * them. Everything turns at 32 first. After the first text, the region x=4..7 across the full
     * height and depth is set to zero, which stops the machine side while the rest keeps turning.
     */
    public static void mechanicalFuseTriggered(SceneBuilder scene, SceneBuildingUtil util) {

        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title("tjc_sicherung_aktiviert", "Traditional fuse after overload");
        builder.configureBasePlate(0, 0, 8);
        builder.scaleSceneView(0.58f);
        builder.rotateCameraY(205);

        Selection whole = util.select().fromTo(
                util.grid().at(0, 0, 0),
                util.grid().at(7, 4, 8)
        );

        // Starts at x=4 and spans y=1..4, z=0..8, so only positions on the machine side of the
        // clutch are included.
        Selection machineSide = util.select().fromTo(
                util.grid().at(4, 1, 0),
                util.grid().at(7, 4, 8)
        );

        builder.world().showSection(whole, Direction.DOWN);
        builder.world().setKineticSpeed(whole, 32.0f);
        builder.idle(15);

        // Particles at (4,2,4) use the given RGB value and a count of 24, drawn before the
        // explanation text appears.
        builder.effects().createRedstoneParticles(util.grid().at(4, 2, 4), 0xff5533, 24);
        builder.overlay()
                .showText(105)
                .text("After overload, the piston has raised the sand and the Redstone signal reaches the Clutch.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(util.grid().at(4, 2, 4)))
                .placeNearTarget();
        builder.idle(115);

        builder.world().setKineticSpeed(machineSide, 0.0f);
        builder.overlay()
                .showText(105)
                .text("Only the machine side behind the Clutch stops. The source and fuse logic keep running.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(util.grid().at(6, 2, 4)))
                .placeNearTarget();
        builder.idle(115);

        builder.overlay()
                .showText(100)
                .text("The Compact Fuse keeps this safety idea, but removes the large Redstone setup.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(util.grid().at(4, 2, 4)))
                .placeNearTarget();
        builder.idle(110);

        builder.markAsFinished();
    }

    /**
     * Compact fuse scene on a 5x5 plate. It reveals the region 0..4 by 0..3 by 0..5, sets the fuse
     * at (2,1,1) to the ZINC look, and turns the wheel pair at (1,2,4) and (3,2,4) in opposite
     * directions. After the keyframe, the fuse is BURNT and tripped and the branch stops.
     */
    public static void compactFuse(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title("compact_fuse", "Compact Fuse branch protection");
        builder.configureBasePlate(0, 0, 5);
        builder.scaleSceneView(0.78f);
        builder.rotateCameraY(180);

        Selection whole = util.select().fromTo(util.grid().at(0, 0, 0), util.grid().at(4, 3, 5));
        Selection input = util.select().fromTo(util.grid().at(2, 1, 0), util.grid().at(2, 1, 1));
        // Spans x=1..3, y=1..2, z=2..4. That holds the wheels and their controller but not the
        // fuse at z=1, so the fuse keeps turning when the branch is stopped.
        Selection branch = util.select().fromTo(util.grid().at(1, 1, 2), util.grid().at(3, 2, 4));
        Selection wheelA = util.select().position(util.grid().at(1, 2, 4));
        Selection wheelB = util.select().position(util.grid().at(3, 2, 4));
        BlockPos fuse = util.grid().at(2, 1, 1);
        BlockPos controller = util.grid().at(2, 2, 4);

        builder.world().showSection(whole, Direction.DOWN);
        // The fuse and the valid wheel controller are placed before speeds are set, so the later
        // speed calls cover the new blocks.
        builder.world().setBlock(fuse, compactFuseState(CompactFuseVisualState.ZINC, false), false);
        builder.world().setBlock(controller, crushingWheelController(true), false);
        // Every part gets 32, then the two wheels are overridden to -32 and 32 so they turn
        // against each other.
        builder.world().setKineticSpeed(whole, 32.0f);
        builder.world().setKineticSpeed(wheelA, -32.0f);
        builder.world().setKineticSpeed(wheelB, 32.0f);
        builder.idle(15);

        builder.overlay()
                .showText(95)
                .text("In normal operation, the Compact Fuse passes rotation into the protected local branch.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(fuse))
                .placeNearTarget();
        builder.idle(105);

        // Shows a right-click with a zinc fuse item on the top of the fuse block; the text that
        // follows shares the same idle.
        builder.overlay()
                .showControls(util.vector().topOf(fuse), net.createmod.catnip.math.Pointing.DOWN, 55)
                .rightClick()
                .withItem(new ItemStack(ModItems.ZINC_FUSE.get()));
        builder.overlay()
                .showText(105)
                .text("Different fuse tiers change durability and reset behavior. The protection concept stays the same.")
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().centerOf(fuse))
                .placeNearTarget();
        builder.idle(110);

        builder.addKeyframe();
        // The burnt look and the tripped flag are set together, and the controller becomes invalid
        // in the same tick that the branch stops.
        builder.world().setBlock(fuse, compactFuseState(CompactFuseVisualState.BURNT, true), false);
        builder.world().setBlock(controller, crushingWheelController(false), false);
        builder.world().setKineticSpeed(branch, 0.0f);
        builder.effects().createRedstoneParticles(fuse, 0xff5533, 24);
        builder.overlay().showOutline(PonderPalette.RED, new Object(), branch, 90);
        builder.overlay()
                .showText(110)
                .text("On overload, the scene swaps to the burnt state and only the protected branch is isolated.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(fuse))
                .placeNearTarget();
        builder.idle(120);

        builder.overlay()
                .showText(95)
                .text("After the cause is fixed, replace the burnt fuse and the branch can run again.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(fuse))
                .placeNearTarget();
        builder.idle(105);

        builder.markAsFinished();
    }

    /**
     * Burnt fuse scene that reuses the scene world's existing blocks without editing them. It
     * starts everything at 32 and marks (2,1,2) with particles. After the first text, it stops the
     * region x=2..4, y=1..3, z=0..5 while the rest of the plate keeps turning.
     */
    public static void compactFuseBurnt(SceneBuilder scene, SceneBuildingUtil util) {

        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title("burnt_compact_fuse", "Compact Fuse after overload");
        builder.configureBasePlate(0, 0, 5);
        builder.scaleSceneView(0.78f);
        builder.rotateCameraY(180);

        Selection whole = util.select().fromTo(util.grid().at(0, 0, 0), util.grid().at(4, 3, 5));
        // Starts at x=2 and covers all of z=0..5, so positions at x=0..1 are the only ones left
        // turning.
        Selection branch = util.select().fromTo(util.grid().at(2, 1, 0), util.grid().at(4, 3, 5));

        builder.world().showSection(whole, Direction.DOWN);
        builder.world().setKineticSpeed(whole, 32.0f);
        builder.idle(15);

        builder.effects().createRedstoneParticles(util.grid().at(2, 1, 2), 0xff5533, 24);
        builder.overlay()
                .showText(95)
                .text("When the protected branch overloads, the fuse burns and isolates the local machine side.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(util.grid().at(2, 1, 2)))
                .placeNearTarget();
        builder.idle(105);

        builder.world().setKineticSpeed(branch, 0.0f);
        builder.overlay()
                .showText(95)
                .text("Only the protected branch stops. Replace the fuse after fixing the cause.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(util.grid().at(3, 1, 2)))
                .placeNearTarget();
        builder.idle(105);

        builder.markAsFinished();
    }

    /**
     * Failsafe scene showing an import/export limiter pair on a 5x5 plate. The upper line is
     * z=1..2 and the lower line is z=3..4, both at y=1, x=1..3. It outlines each line and then
     * each limiter in click order. It then replaces the import limiter position and the export
     * anchor position with Z-axis shafts so they link the two lines directly, and outlines that
     * link as the bypass.
     */
    public static void networkFailsafes(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title("network_failsafes", "Failsafes and import/export pairs");
        builder.configureBasePlate(0, 0, 5);
        builder.scaleSceneView(0.78f);
        builder.rotateCameraY(180);

        Selection whole = util.select().fromTo(util.grid().at(0, 0, 0), util.grid().at(4, 3, 5));

        Selection topImport = util.select().fromTo(util.grid().at(1, 1, 1), util.grid().at(3, 1, 2));
        Selection topExport = util.select().fromTo(util.grid().at(1, 1, 3), util.grid().at(3, 1, 4));
        Selection importLimiter = util.select().position(util.grid().at(1, 1, 2));
        Selection importAnchor = util.select().position(util.grid().at(3, 1, 2));
        Selection exportAnchor = util.select().position(util.grid().at(1, 1, 3));
        Selection exportLimiter = util.select().position(util.grid().at(3, 1, 3));

        // Covers the two positions (1,1,2) and (1,1,3) that become the raw shaft link between the
        // lines.
        Selection bypass = util.select().fromTo(util.grid().at(1, 1, 2), util.grid().at(1, 1, 3));

        // These positions match the single-position selections above: (1,1,2) is the import
        // limiter and (1,1,3) is the export anchor.
        BlockPos topImportPos = util.grid().at(1, 1, 2);
        BlockPos topImportAnchorPos = util.grid().at(3, 1, 2);
        BlockPos topExportAnchorPos = util.grid().at(1, 1, 3);
        BlockPos topExportLimiterPos = util.grid().at(3, 1, 3);

        builder.world().showSection(whole, Direction.DOWN);
        builder.world().setKineticSpeed(whole, 32.0f);
        builder.idle(15);

        builder.overlay()
                .showText(105)
                .text("Import and export limiters can be paired into an authorized return path.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(util.grid().at(2, 1, 2)))
                .placeNearTarget();
        builder.idle(115);

        builder.overlay().showOutline(PonderPalette.BLUE, new Object(), topImport, 90);
        builder.overlay()
                .showText(105)
                .text("Top line: provider import into the customer network.")
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().centerOf(topImportPos))
                .placeNearTarget();
        builder.idle(110);

        builder.overlay().showOutline(PonderPalette.GREEN, new Object(), topExport, 90);
        builder.overlay()
                .showText(110)
                .text("Bottom line: customer export back to the provider. This must be authorized.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(topExportLimiterPos))
                .placeNearTarget();
        builder.idle(120);

        // From here the two limiters are outlined one after another, in the same order as the
        // clicks the text describes.
        builder.addKeyframe();
        builder.overlay().showOutline(PonderPalette.BLUE, new Object(), importLimiter, 80);
        builder.overlay()
                .showText(95)
                .text("First click the import limiter with the Limiter Connector.")
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().centerOf(topImportPos))
                .placeNearTarget();
        builder.idle(100);

        builder.overlay().showOutline(PonderPalette.GREEN, new Object(), exportLimiter, 80);
        builder.overlay()
                .showText(105)
                .text("Second click the export limiter to create one contract pair.")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(topExportLimiterPos))
                .placeNearTarget();
        builder.idle(110);

        builder.overlay().showOutline(PonderPalette.BLUE, new Object(), importAnchor, 70);
        builder.overlay().showOutline(PonderPalette.GREEN, new Object(), exportAnchor, 70);
        builder.overlay()
                .showText(110)
                .text("Anchors reserve and report the contract state for both directions.")
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().centerOf(util.grid().at(2, 1, 2)))
                .placeNearTarget();
        builder.idle(120);

        builder.addKeyframe();
        // Both replaced positions get Z-axis shafts, which run across the z=2/z=3 boundary between
        // the two lines.
        builder.world().setBlock(topImportPos, networkingPonderShaftZ(), false);
        builder.world().setBlock(topExportAnchorPos, networkingPonderShaftZ(), false);
        // Speed is applied again after the two swaps, so the new shafts are covered by the same 32
        // as the rest.
        builder.world().setKineticSpeed(whole, 32.0f);
        builder.overlay().showOutline(PonderPalette.RED, new Object(), bypass, 110);
        builder.overlay()
                .showText(120)
                .text("A raw shaft path around the limiter is an unmetered bypass.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(util.grid().at(1, 1, 2)))
                .placeNearTarget();
        builder.idle(130);

        builder.overlay()
                .showText(115)
                .text("Future diagnostics should report this as Loop / Bypass instead of treating it as a valid export pair.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(util.grid().at(1, 1, 3)))
                .placeNearTarget();
        builder.idle(125);

        builder.markAsFinished();
    }

    /**
     * Bypass scene on a 9x9 plate that only reveals the existing region, turns it all at 32 and
     * points two texts at (4,1,3); no blocks are edited.
     */
    public static void bypassError(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title("bypass_error", "Bypass path detection");
        builder.configureBasePlate(0, 0, 9);
        builder.scaleSceneView(0.7f);
        builder.rotateCameraY(205);

        // The shown region is taken from (0,0,0) to (10,6,10) and is revealed in one piece.
        Selection whole = util.select().fromTo(util.grid().at(0, 0, 0), util.grid().at(10, 6, 10));

        builder.world().showSection(whole, Direction.DOWN);
        builder.world().setKineticSpeed(whole, 32.0f);
        builder.idle(15);

        builder.overlay()
                .showText(110)
                .text("A raw shaft return path without an export limiter bypasses the import contract.")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(util.grid().at(4, 1, 3)))
                .placeNearTarget();
        builder.idle(120);

        builder.overlay()
                .showText(100)
                .text("The next major step is a scanner that detects these contract-boundary violations.")
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().centerOf(util.grid().at(4, 1, 3)))
                .placeNearTarget();
        builder.idle(110);

        builder.markAsFinished();
    }

    /**
     * A Create shaft along X, matching the X-axis rows in the limiter and anchor scenes.
     */
    private static net.minecraft.world.level.block.state.BlockState shaftX() {
        return AllBlocks.SHAFT.getDefaultState().setValue(ShaftBlock.AXIS, Direction.Axis.X);
    }

    /**
     * Starts from the limiter's default state and sets axis, inverted flag and visual state, each
     * only when the state has that property. A missing property leaves the default instead of
     * making setValue throw.
     */
    private static net.minecraft.world.level.block.state.BlockState limiterState(
            LimiterVisualState visualState,
            Direction.Axis axis,
            boolean inverted
    ) {
        net.minecraft.world.level.block.state.BlockState state = ModBlocks.NETWORK_LIMITER.get().defaultBlockState();
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            state = state.setValue(BlockStateProperties.AXIS, axis);
        }
        if (state.hasProperty(NetworkLimiterBlock.INVERTED)) {
            state = state.setValue(NetworkLimiterBlock.INVERTED, inverted);
        }
        if (state.hasProperty(NetworkLimiterBlock.VISUAL_STATE)) {
            state = state.setValue(NetworkLimiterBlock.VISUAL_STATE, visualState);
        }
        return state;
    }

    /**
     * Same pattern as limiterState for the contract anchor: axis and visual state are each applied
     * only when present, so an absent property leaves the default.
     */
    private static net.minecraft.world.level.block.state.BlockState anchorState(
            AnchorVisualState visualState,
            Direction.Axis axis
    ) {
        net.minecraft.world.level.block.state.BlockState state = ModBlocks.CONTRACT_ANCHOR.get().defaultBlockState();
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            state = state.setValue(BlockStateProperties.AXIS, axis);
        }
        if (state.hasProperty(ContractAnchorBlock.VISUAL_STATE)) {
            state = state.setValue(ContractAnchorBlock.VISUAL_STATE, visualState);
        }
        return state;
    }

    /**
     * The axis is always Z and the facing always EAST; only the tripped flag and the visual state
     * come from the caller. Each property is guarded by hasProperty.
     */
    private static net.minecraft.world.level.block.state.BlockState compactFuseState(
            CompactFuseVisualState visualState,
            boolean tripped
    ) {
        net.minecraft.world.level.block.state.BlockState state = ModBlocks.COMPACT_FUSE.get().defaultBlockState();
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            state = state.setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
        }
        if (state.hasProperty(CompactFuseBlock.FACING)) {
            state = state.setValue(CompactFuseBlock.FACING, Direction.EAST);
        }
        if (state.hasProperty(CompactFuseBlock.TRIPPED)) {
            state = state.setValue(CompactFuseBlock.TRIPPED, tripped);
        }
        if (state.hasProperty(CompactFuseBlock.VISUAL_STATE)) {
            state = state.setValue(CompactFuseBlock.VISUAL_STATE, visualState);
        }
        return state;
    }

    /**
     * Goes through the name-based helpers, so an "axis" or "powered" property that is absent
     * leaves the clutch's default unchanged instead of failing.
     */
    private static net.minecraft.world.level.block.state.BlockState clutchState(boolean powered) {
        net.minecraft.world.level.block.state.BlockState state = AllBlocks.CLUTCH.getDefaultState();
        state = setNamedProperty(state, "axis", "z");
        state = setBoolProperty(state, "powered", powered);
        return state;
    }

    /**
     * Each side string is upper-cased and passed to RedstoneSide.valueOf, so only "up", "side" or
     * "none" in any case work; any other text throws IllegalArgumentException. Power must be
     * within the wire's 0..15 range, or setValue rejects it.
     */
    private static net.minecraft.world.level.block.state.BlockState redstoneWireState(
            String north,
            String east,
            String south,
            String west,
            int power
    ) {
        return Blocks.REDSTONE_WIRE.defaultBlockState()
                .setValue(RedStoneWireBlock.NORTH, RedstoneSide.valueOf(north.toUpperCase()))
                .setValue(RedStoneWireBlock.EAST, RedstoneSide.valueOf(east.toUpperCase()))
                .setValue(RedStoneWireBlock.SOUTH, RedstoneSide.valueOf(south.toUpperCase()))
                .setValue(RedStoneWireBlock.WEST, RedstoneSide.valueOf(west.toUpperCase()))
                .setValue(RedStoneWireBlock.POWER, power);
    }

    /**
     * Builds an upward sticky piston head with short=false through name lookups, so the head
     * matches the extended sticky piston placed under it.
     */
    private static net.minecraft.world.level.block.state.BlockState pistonHeadUp() {
        net.minecraft.world.level.block.state.BlockState state = Blocks.PISTON_HEAD.defaultBlockState();
        state = setNamedProperty(state, "facing", "up");
        state = setNamedProperty(state, "type", "sticky");
        state = setBoolProperty(state, "short", false);
        return state;
    }

    /**
     * A crushing wheel turned to the Z axis by name; the scenes then give paired wheels opposite
     * speeds.
     */
    private static net.minecraft.world.level.block.state.BlockState crushingWheelZ() {
        net.minecraft.world.level.block.state.BlockState state = AllBlocks.CRUSHING_WHEEL.getDefaultState();
        state = setNamedProperty(state, "axis", "z");
        return state;
    }

    /**
     * The controller faces down, and valid comes from the caller. The scenes pass true while a
     * wheel pair runs and false once it has been stopped.
     */
    private static net.minecraft.world.level.block.state.BlockState crushingWheelController(boolean valid) {
        net.minecraft.world.level.block.state.BlockState state = AllBlocks.CRUSHING_WHEEL_CONTROLLER.getDefaultState();

        state = setNamedProperty(state, "facing", "down");

        state = setBoolProperty(state, "valid", valid);

        return state;
    }

    /**
     * Scans the state's properties for the first one whose name equals propertyName and sets the
     * boxed boolean on it. No match returns the state unchanged. A matching property whose values
     * aren't booleans gets a value setValue does not allow, so it throws.
     */
    private static net.minecraft.world.level.block.state.BlockState setBoolProperty(
            net.minecraft.world.level.block.state.BlockState state,
            String propertyName,
            boolean value
    ) {
        for (net.minecraft.world.level.block.state.properties.Property<?> property : state.getProperties()) {
            if (property.getName().equals(propertyName)) {
                return setRawProperty(state, property, value);
            }
        }

        return state;
    }

    /**
     * Finds the property by name, then walks its possible values in their listed order, comparing
     * each value's toString with wantedValue while ignoring case. "armed" also accepts active, ok,
     * input or normal, and "burnt" also accepts tripped, overload, fault or faulted. Each value is
     * checked against every rule before the next value. For example, with values [NORMAL, ARMED],
     * "armed" returns NORMAL because it comes first. No matching name or value returns the state
     * unchanged.
     */
    private static net.minecraft.world.level.block.state.BlockState setNamedProperty(
            net.minecraft.world.level.block.state.BlockState state,
            String propertyName,
            String wantedValue
    ) {
        for (net.minecraft.world.level.block.state.properties.Property<?> property : state.getProperties()) {
            if (!property.getName().equals(propertyName)) {
                continue;
            }

            for (Object possible : property.getPossibleValues()) {
                String valueName = possible.toString();

                if (valueName.equalsIgnoreCase(wantedValue)) {
                    return setRawProperty(state, property, possible);
                }

                if (wantedValue.equalsIgnoreCase("armed")
                        && (valueName.equalsIgnoreCase("active")
                        || valueName.equalsIgnoreCase("ok")
                        || valueName.equalsIgnoreCase("input")
                        || valueName.equalsIgnoreCase("normal"))) {
                    return setRawProperty(state, property, possible);
                }

                if (wantedValue.equalsIgnoreCase("burnt")
                        && (valueName.equalsIgnoreCase("burnt")
                        || valueName.equalsIgnoreCase("tripped")
                        || valueName.equalsIgnoreCase("overload")
                        || valueName.equalsIgnoreCase("fault")
                        || valueName.equalsIgnoreCase("faulted"))) {
                    return setRawProperty(state, property, possible);
                }
            }
        }

        return state;
    }

    /**
     * The property arrives with a wildcard type, so raw types are needed to pass an Object into
     * setValue. The value is not checked here; one outside the property's allowed set makes
     * setValue throw.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static net.minecraft.world.level.block.state.BlockState setRawProperty(
            net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.state.properties.Property property,
            Object value
    ) {
        return state.setValue(property, (Comparable) value);
    }

    /**
     * A Create shaft turned to the Z axis when it has an axis property; the failsafe scene uses it
     * to link the two lines.
     */
    private static net.minecraft.world.level.block.state.BlockState networkingPonderShaftZ() {
        net.minecraft.world.level.block.state.BlockState state = AllBlocks.SHAFT.getDefaultState();
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            state = state.setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
        }
        if (state.hasProperty(CompactFuseBlock.FACING)) {
            state = state.setValue(CompactFuseBlock.FACING, Direction.EAST);
        }
        return state;
    }

}
