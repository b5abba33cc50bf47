/*
 * Registers one Brigadier command tree under both "createnetworking" and "cn". Each handler first
 * resolves the calling player, then hands off to NetworkPathDiagnostics or
 * NetworkDiagnosticsTraceManager. "check" scans around the block the player looks at and reports
 * only that limiter. "diagnose" scans around the player and lists every limiter found, nearest
 * first. "trace" starts or stops a timed highlight session, and "admin ordertest" builds a test
 * order and package for a looked-at Order Interface. statusColor and statusText share their first
 * checks, so chat colours and labels agree, and every handler returns 0 on failure and a positive
 * value on success.
 */
package com.jalbevex.createnetworking.infrastructure.diagnostics;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.jalbevex.createnetworking.content.economics.controller.EconomicControllerBlockEntity;
import com.jalbevex.createnetworking.content.economics.item.OrderTicketItem;
import com.jalbevex.createnetworking.content.economics.orderinterface.OrderInterfaceBlockEntity;
import com.jalbevex.createnetworking.content.economics.packagehatch.PackageHatchBlockEntity;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;
import com.simibubi.create.content.logistics.box.PackageItem;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class CreateNetworkingCommands {
    private CreateNetworkingCommands() {
    }

    /**
     * Builds the tree twice through root(), so both aliases get the same layout as two independent
     * literal trees.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(root("createnetworking"));
        event.getDispatcher().register(root("cn"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> root(String name) {
        var root = Commands.<CommandSourceStack>literal(name);

        // "check" has no requires clause, so any command source may reach it. The diagnose, trace
        // and admin branches below need permission level 2.
        root.then(checkBranch());

        // Without an argument the radius is 18. Brigadier rejects a radius outside 4..64 before
        // diagnose is called.
        root.then(Commands.literal("diagnose")
                .requires(source -> source.hasPermission(2))
                .executes(context -> diagnose(context.getSource(), 18))
                .then(Commands.argument("radius", IntegerArgumentType.integer(4, 64))
                        .executes(context -> diagnose(context.getSource(), IntegerArgumentType.getInteger(context, "radius")))));

        // The top-level trace defaults to radius 24 for 30 seconds. The requires on the returned
        // builder gates its whole subtree, "stop" included.
        root.then(traceBranch("trace", 24, 30).requires(source -> source.hasPermission(2)));

        // The permission check sits on the "admin" literal, so every child added below inherits
        // it.
        var admin = Commands.<CommandSourceStack>literal("admin").requires(source -> source.hasPermission(2));
        // Same shape as the top-level diagnose, but the default radius is 24 instead of 18.
        admin.then(Commands.literal("diagnose")
                .executes(context -> diagnose(context.getSource(), 24))
                .then(Commands.argument("radius", IntegerArgumentType.integer(4, 64))
                        .executes(context -> diagnose(context.getSource(), IntegerArgumentType.getInteger(context, "radius")))));

        // Same trace branch as the top level, but with a 60-second default instead of 30.
        admin.then(traceBranch("trace", 24, 60));
        admin.then(Commands.literal("ordertest")
                .executes(context -> createOrderTest(context.getSource())));

        root.then(admin);
        return root;
    }

    /**
     * The radius here is capped at 48, narrower than diagnose's 64, and defaults to 18.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> checkBranch() {
        return Commands.<CommandSourceStack>literal("check")
                .executes(context -> checkLookedAtLimiter(context.getSource(), 18))
                .then(Commands.argument("radius", IntegerArgumentType.integer(4, 48))
                        .executes(context -> checkLookedAtLimiter(context.getSource(), IntegerArgumentType.getInteger(context, "radius"))));
    }

    /**
     * Builds "<name>", "<name> stop", "<name> <radius>" and "<name> <radius> <seconds>", filling
     * any omitted trailing value from the defaults. For example, "trace 40" under the root traces
     * radius 40 for 30 seconds.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> traceBranch(String name, int defaultRadius, int defaultSeconds) {
        return Commands.<CommandSourceStack>literal(name)
                .executes(context -> trace(context.getSource(), defaultRadius, defaultSeconds))
                .then(Commands.literal("stop")
                        .executes(context -> stopTrace(context.getSource())))
                .then(Commands.argument("radius", IntegerArgumentType.integer(4, 64))
                        .executes(context -> trace(context.getSource(), IntegerArgumentType.getInteger(context, "radius"), defaultSeconds))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(3, 180))
                                .executes(context -> trace(context.getSource(), IntegerArgumentType.getInteger(context, "radius"), IntegerArgumentType.getInteger(context, "seconds")))));
    }

    /**
     * The scan is centred on the targeted limiter, not on the player, so the radius is measured
     * from that block.
     */
    private static int checkLookedAtLimiter(CommandSourceStack source, int radius) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        // Casts a ray up to 24 blocks from the player's view, with partial tick 0 and fluids not
        // counted as hits.
        HitResult hitResult = player.pick(24.0, 0.0F, false);
        // A miss can still come back as a BlockHitResult typed MISS, so the type is checked in
        // addition to the pattern match.
        if (!(hitResult instanceof BlockHitResult blockHitResult) || hitResult.getType() != HitResult.Type.BLOCK) {
            player.sendSystemMessage(Component.literal("[Create Networking] Look at a Network Limiter first.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        BlockEntity blockEntity = level.getBlockEntity(blockHitResult.getBlockPos());
        if (!(blockEntity instanceof NetworkLimiterBlockEntity)) {
            player.sendSystemMessage(Component.literal("[Create Networking] Target is not a Network Limiter.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        // The full scan also supplies the shared counts (kinetic blocks, anchors, fuses) copied
        // into the reduced report below.
        NetworkPathDiagnostics.ScanReport report = NetworkPathDiagnostics.scan(level, blockHitResult.getBlockPos(), radius);
        Optional<NetworkPathDiagnostics.LimiterReport> targeted = report.limiters().stream()
                .filter(limiter -> limiter.pos().equals(blockHitResult.getBlockPos()))
                .findFirst();
        // Matching is by exact block position. If the scan produced no report for the hit
        // position, nothing is highlighted and the command fails.
        if (targeted.isEmpty()) {
            player.sendSystemMessage(Component.literal("[Create Networking] Limiter was not included in diagnostics scan.").withStyle(ChatFormatting.RED));
            return 0;
        }

        NetworkPathDiagnostics.LimiterReport limiter = targeted.get();
        // Report reduced to the targeted limiter so only it gets highlighted.
        NetworkPathDiagnostics.ScanReport singleReport = new NetworkPathDiagnostics.ScanReport(
                report.center(),
                report.radius(),
                report.kineticBlocks(),
                report.anchors(),
                report.fuses(),
                java.util.List.of(limiter)
        );

        // Highlights once with frame 0, the same frame value the trace manager uses for its first
        // draw.
        NetworkPathDiagnostics.highlightDetailed(level, singleReport, 0);
        sendLimiterCheck(player, limiter);
        return 1;
    }

    /**
     * Sends a fixed sequence of chat lines: header, status with role, limit with I/O sides,
     * provider/customer clusters, an optional pair line, warnings, and a one-line result.
     */
    private static void sendLimiterCheck(ServerPlayer player, NetworkPathDiagnostics.LimiterReport limiter) {
        ChatFormatting statusColor = statusColor(limiter);
        String status = statusText(limiter);

        player.sendSystemMessage(Component.literal("[Create Networking] Limiter Flow Check").withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal("Status: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(status).withStyle(statusColor))
                .append(Component.literal(" | Role: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(limiter.role()).withStyle(roleColor(limiter))));

        player.sendSystemMessage(Component.literal("Limit: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(limiter.limit() + " SU").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" | I/O: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(limiter.input().getName() + " -> " + limiter.output().getName()).withStyle(ChatFormatting.WHITE)));

        player.sendSystemMessage(Component.literal("Clusters: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("provider " + limiter.inputCluster()).withStyle(ChatFormatting.BLUE))
                .append(Component.literal(" / ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("customer " + limiter.outputCluster()).withStyle(ChatFormatting.GREEN)));

        if (limiter.authorizedReturnPath()) {
            String pairText = limiter.hasLinkedContract() ? "manual pair" : "auto pair";
            // BlockPos.ZERO stands for "no auto-pair partner", so a position is appended only when
            // it differs from the origin.
            if (!limiter.automaticPairLimiter().equals(BlockPos.ZERO)) {
                pairText += " with " + limiter.automaticPairLimiter().toShortString();
            }
            player.sendSystemMessage(Component.literal("Pair: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(pairText).withStyle(ChatFormatting.GREEN)));
        }

        if (!limiter.warnings().isEmpty()) {
            // Warnings are shown in red when a raw bypass is flagged and in yellow otherwise.
            player.sendSystemMessage(Component.literal("Warnings: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(String.join(", ", limiter.warnings())).withStyle(limiter.rawBypass() ? ChatFormatting.RED : ChatFormatting.YELLOW)));
        } else {
            player.sendSystemMessage(Component.literal("Warnings: none").withStyle(ChatFormatting.GREEN));
        }

        // Bypass takes precedence over an authorized path, the same order statusText uses.
        if (limiter.rawBypass()) {
            player.sendSystemMessage(Component.literal("Result: raw provider/customer bypass detected.").withStyle(ChatFormatting.RED));
        } else if (limiter.authorizedReturnPath()) {
            player.sendSystemMessage(Component.literal("Result: import/export path is authorized.").withStyle(ChatFormatting.GREEN));
        } else {
            player.sendSystemMessage(Component.literal("Result: normal one-way import or standalone limiter.").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Checks in order: raw bypass, then a linked contract whose target is missing (both red), then
     * any warnings (yellow), else green. Unlike statusText, an authorized pair that has warnings
     * comes out yellow here.
     */
    private static ChatFormatting statusColor(NetworkPathDiagnostics.LimiterReport limiter) {
        if (limiter.rawBypass()) {
            return ChatFormatting.RED;
        }
        if (limiter.hasLinkedContract() && !limiter.linkedTargetExists()) {
            return ChatFormatting.RED;
        }
        if (!limiter.warnings().isEmpty()) {
            return ChatFormatting.YELLOW;
        }
        return ChatFormatting.GREEN;
    }

    /**
     * Shares statusColor's first two checks, but labels an authorized return path before looking
     * at warnings. For example, a manual pair with an existing target and one warning reads
     * "MANUAL PAIR OK" while its colour is yellow.
     */
    private static String statusText(NetworkPathDiagnostics.LimiterReport limiter) {
        if (limiter.rawBypass()) {
            return "BYPASS";
        }
        if (limiter.hasLinkedContract() && !limiter.linkedTargetExists()) {
            return "BROKEN LINK";
        }
        if (limiter.authorizedReturnPath()) {
            return limiter.hasLinkedContract() ? "MANUAL PAIR OK" : "AUTO PAIR OK";
        }
        if (!limiter.warnings().isEmpty()) {
            return "WARN";
        }
        return "OK";
    }

    /**
     * Plain substring tests where the first hit wins, so a role containing both "EXPORT" and
     * "PAIR" is coloured light purple.
     */
    private static ChatFormatting roleColor(NetworkPathDiagnostics.LimiterReport limiter) {
        if (limiter.role().contains("EXPORT")) {
            return ChatFormatting.LIGHT_PURPLE;
        }
        if (limiter.role().contains("IMPORT")) {
            return ChatFormatting.AQUA;
        }
        if (limiter.role().contains("PAIR")) {
            return ChatFormatting.GREEN;
        }
        return ChatFormatting.YELLOW;
    }

    /**
     * Needs an Order Interface with a linked controller, a linked hatch and a non-blank station
     * id. It asks the controller for a ticket, marks that order dispatched, and inserts a package
     * of 64 iron ingots addressed to the order into the hatch. The ticket reaches the player only
     * if the hatch takes the whole package.
     */
    private static int createOrderTest(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        HitResult hitResult = player.pick(24.0, 0.0F, false);
        if (!(hitResult instanceof BlockHitResult blockHitResult) || hitResult.getType() != HitResult.Type.BLOCK) {
            player.sendSystemMessage(Component.literal("[Create Networking] Look at a connected Order Interface.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        var blockEntity = player.serverLevel().getBlockEntity(blockHitResult.getBlockPos());
        if (!(blockEntity instanceof OrderInterfaceBlockEntity orderInterface)) {
            player.sendSystemMessage(Component.literal("[Create Networking] Look at a connected Order Interface.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        EconomicControllerBlockEntity controller = orderInterface.getLinkedController();
        PackageHatchBlockEntity hatch = orderInterface.getLinkedHatch();
        if (controller == null || hatch == null || orderInterface.getStationId().isBlank()) {
            player.sendSystemMessage(Component.literal("[Create Networking] Pickup Station is not fully connected.").withStyle(ChatFormatting.RED));
            return 0;
        }

        ItemStack ticket = controller.createOrderTicket(player, orderInterface.getStationId());
        // Any returned stack whose item is not an OrderTicketItem is treated as a failed creation.
        if (!(ticket.getItem() instanceof OrderTicketItem)) {
            player.sendSystemMessage(Component.literal("[Create Networking] Could not create test order.").withStyle(ChatFormatting.RED));
            return 0;
        }

        UUID orderId = OrderTicketItem.getOrderId(ticket).orElse(null);
        // A ticket with no readable order id ends the command with result 0 and no chat message.
        if (orderId == null) {
            return 0;
        }
        // The order is marked dispatched before the package is built, which is why a rejected
        // insert below must mark it failed again.
        controller.markTradeOrderDispatched(orderId);
        ItemStack packageStack = PackageItem.containing(List.of(new ItemStack(Items.IRON_INGOT, 64)));
        PackageItem.addAddress(packageStack, controller.getOrderAddress(orderId));
        // orderId.hashCode() folds the UUID into the int order value that setOrder takes.
        PackageItem.setOrder(packageStack, orderId.hashCode(), 0, true, 0, true, null);
        ItemStack remainder = hatch.insertPackage(packageStack);
        // A non-empty remainder means the hatch did not accept the full stack. The order is then
        // marked failed and the ticket is never handed out.
        if (!remainder.isEmpty()) {
            controller.markTradeOrderFailed(orderId, "Package Hatch is full");
            player.sendSystemMessage(Component.literal("[Create Networking] Package Hatch rejected the test package.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Vanilla placeItemBackInInventory drops the stack at the player when it cannot fit into
        // the inventory.
        player.getInventory().placeItemBackInInventory(ticket);
        player.sendSystemMessage(Component.literal("[Create Networking] Test order created. Scan the ticket at this interface.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * The radius and seconds are clamped again inside start, so direct callers get the same 4..64
     * and 3..180 limits.
     */
    private static int trace(CommandSourceStack source, int radius, int seconds) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        NetworkDiagnosticsTraceManager.start(player, radius, seconds);
        return 1;
    }

    private static int stopTrace(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        // Stop succeeds whether or not a trace was running for this player.
        NetworkDiagnosticsTraceManager.stop(player);
        return 1;
    }

    /**
     * Scans around the player's block position, highlights the whole report once, then prints a
     * summary line and one line per limiter.
     */
    private static int diagnose(CommandSourceStack source, int radius) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        NetworkPathDiagnostics.ScanReport report = NetworkPathDiagnostics.scan(level, player.blockPosition(), radius);
        NetworkPathDiagnostics.highlightDetailed(level, report, 0);

        // Passing false to sendSuccess keeps these lines from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal("[Create Networking] Admin Path Diagnostics").withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal("Radius " + report.radius()
                + " | Kinetic blocks: " + report.kineticBlocks()
                + " | Limiters: " + report.limiters().size()
                + " | Anchors: " + report.anchors()
                + " | Fuses: " + report.fuses()).withStyle(ChatFormatting.GRAY), false);

        // An empty scan still counts as success and returns 1.
        if (report.limiters().isEmpty()) {
            source.sendSuccess(() -> Component.literal("No Network Limiters found in scan radius.").withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }

        // Sorted by squared distance to the player, nearest limiter first.
        report.limiters().stream()
                .sorted(Comparator.comparingDouble(limiter -> limiter.pos().distSqr(player.blockPosition())))
                .forEach(limiter -> {
                    ChatFormatting color = statusColor(limiter);
                    String warningText = limiter.warnings().isEmpty() ? "" : " | " + String.join(", ", limiter.warnings());
                    String pairText = "";
                    // A manual contract shows its import -> export positions. Otherwise an
                    // auto-pair partner is shown only when its position is not BlockPos.ZERO.
                    if (limiter.hasLinkedContract()) {
                        pairText = " | manual " + limiter.linkedImport().toShortString() + " -> " + limiter.linkedExport().toShortString();
                    } else if (!limiter.automaticPairLimiter().equals(BlockPos.ZERO)) {
                        pairText = " | auto pair " + limiter.automaticPairLimiter().toShortString();
                    }
                    // The line reads like "ROLE x, y, z | OK | 256 SU | north -> south | clusters
                    // 1 -> 2 | gen P/C 3/1", followed by any pair and warning text.
                    String line = limiter.role() + " "
                            + limiter.pos().toShortString()
                            + " | " + statusText(limiter)
                            + " | " + limiter.limit() + " SU"
                            + " | " + limiter.input().getName() + " -> " + limiter.output().getName()
                            + " | clusters " + limiter.inputCluster() + " -> " + limiter.outputCluster()
                            + " | gen P/C " + limiter.providerSources() + "/" + limiter.customerSources()
                            + pairText
                            + warningText;
                    source.sendSuccess(() -> Component.literal(line).withStyle(color), false);
                });

        source.sendSuccess(() -> Component.literal("Player command: /cn check while looking at a limiter.")
                .withStyle(ChatFormatting.GRAY), false);
        // The command result is the limiter count, for example 3 when three limiters were found.
        return report.limiters().size();
    }
}
