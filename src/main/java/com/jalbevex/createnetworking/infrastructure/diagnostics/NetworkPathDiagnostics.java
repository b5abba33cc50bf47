/*
 * Scans a cube of blocks around a center point and reports, for each network limiter found, how
 * its input and output sides connect through the surrounding rotational (Create kinetic) network.
 * scan first records limiters and counts kinetic blocks, anchors and fuses. It then floods the
 * kinetic blocks into numbered clusters, with limiter blocks treated as walls, and analyzeLimiter
 * compares the clusters on either side of each limiter. That comparison yields a role, warnings, a
 * bypass path and any automatically paired limiter. highlight and highlightDetailed replay a
 * finished ScanReport as dust particles, so a scan must come first and can be redrawn every frame
 * without rescanning.
 */
package com.jalbevex.createnetworking.infrastructure.diagnostics;

import com.jalbevex.createnetworking.content.compactfuse.CompactFuseBlockEntity;
import com.jalbevex.createnetworking.content.contractanchor.ContractAnchorBlockEntity;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlock;
import com.jalbevex.createnetworking.content.networklimiter.NetworkLimiterBlockEntity;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;

/**
 * Diagnostic rapide pour comprendre les circuits Create, les contrat limiters,
 * les zones provider/customer et les vraies boucles d'alimentation SU.
 */
public final class NetworkPathDiagnostics {
    /**
     * Caps every breadth-first search, both cluster flooding and path finding. The loop stops once
     * more than this many positions have been recorded, so a larger network is only partly
     * covered.
     */
    private static final int MAX_VISITED = 4000;
    /**
     * Dust colours used both for route records and for outlines; colorForRole and the anchor
     * checks choose among them.
     */
    private static final Vector3f BLUE = new Vector3f(0.1F, 0.4F, 1.0F);
    private static final Vector3f GREEN = new Vector3f(0.15F, 1.0F, 0.25F);
    private static final Vector3f YELLOW = new Vector3f(1.0F, 0.82F, 0.12F);
    private static final Vector3f RED = new Vector3f(1.0F, 0.08F, 0.04F);
    private static final Vector3f PURPLE = new Vector3f(0.82F, 0.22F, 1.0F);
    private static final Vector3f WHITE = new Vector3f(1.0F, 1.0F, 1.0F);

    private NetworkPathDiagnostics() {
    }

    /**
     * Results depend on the scan order of betweenClosed: the LinkedHashMap keeps limiters in that
     * order, which fixes both the report order and which partner findAutomaticPair finds first.
     * Radius 8 covers a cube 17 blocks wide, 4913 positions, each checked with getBlockEntity and
     * isKineticLike.
     */
    public static ScanReport scan(ServerLevel level, BlockPos center, int radius) {
        Map<BlockPos, NetworkLimiterBlockEntity> limiters = new LinkedHashMap<>();
        int kineticBlocks = 0;
        int anchors = 0;
        int fuses = 0;

        // betweenClosed hands back one reused mutable cursor, so each position is copied with
        // immutable() before it is stored as a map key or passed on.
        for (BlockPos mutable : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            BlockPos pos = mutable.immutable();
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (isKineticLike(level, pos)) {
                kineticBlocks++;
            }
            if (blockEntity instanceof ContractAnchorBlockEntity) {
                anchors++;
            }
            if (blockEntity instanceof CompactFuseBlockEntity) {
                fuses++;
            }
            if (blockEntity instanceof NetworkLimiterBlockEntity limiter) {
                limiters.put(pos, limiter);
            }
        }

        // Clusters must exist before any limiter is analysed, because clusterOf is what tells
        // whether a limiter's two sides are joined.
        ClusterContext clusters = buildClusters(level, center, radius, limiters.keySet());
        ScanContext context = new ScanContext(center, radius, limiters, clusters);
        List<LimiterReport> reports = new ArrayList<>();
        for (Map.Entry<BlockPos, NetworkLimiterBlockEntity> entry : limiters.entrySet()) {
            reports.add(analyzeLimiter(level, context, entry.getKey(), entry.getValue()));
        }
        return new ScanReport(center, radius, kineticBlocks, anchors, fuses, reports);
    }

    /**
     * Looks only at the two blocks the limiter faces through its input and output directions.
     * Anchors and cluster ids come from those neighbours, not from the limiter block itself, which
     * is never in a cluster.
     */
    private static LimiterReport analyzeLimiter(ServerLevel level, ScanContext context, BlockPos limiterPos, NetworkLimiterBlockEntity limiter) {
        BlockState state = limiter.getBlockState();
        Direction input = NetworkLimiterBlock.getInputDirection(state);
        Direction output = NetworkLimiterBlock.getOutputDirection(state);
        BlockPos inputPos = limiterPos.relative(input);
        BlockPos outputPos = limiterPos.relative(output);

        boolean inputAnchor = level.getBlockEntity(inputPos) instanceof ContractAnchorBlockEntity;
        boolean outputAnchor = level.getBlockEntity(outputPos) instanceof ContractAnchorBlockEntity;
        // A side whose block is not kinetic, or lies outside the scanned cube, gets -1. Such a
        // side has no ClusterInfo, so its source count below falls back to 0.
        int inputCluster = context.clusters().clusterOf(inputPos);
        int outputCluster = context.clusters().clusterOf(outputPos);

        ClusterInfo inputInfo = context.clusters().info(inputCluster);
        ClusterInfo outputInfo = context.clusters().info(outputCluster);
        int providerSources = inputInfo == null ? 0 : inputInfo.sourceCount();
        int customerSources = outputInfo == null ? 0 : outputInfo.sourceCount();

        boolean hasLinkedContract = limiter.hasLinkedContract();
        boolean importLimiter = limiter.isImportLimiter();
        boolean exportLimiter = limiter.isExportLimiter();
        BlockPos linkedImport = hasLinkedContract ? limiter.getLinkedImportLimiterPos() : BlockPos.ZERO;
        BlockPos linkedExport = hasLinkedContract ? limiter.getLinkedExportLimiterPos() : BlockPos.ZERO;
        // Starts as true so that a limiter with no contract is not reported as having a missing
        // link.
        boolean linkedTargetExists = true;
        if (hasLinkedContract) {
            // An import limiter checks the export end of its contract, and any other limiter
            // checks the import end.
            BlockPos target = importLimiter ? linkedExport : linkedImport;
            linkedTargetExists = level.getBlockEntity(target) instanceof NetworkLimiterBlockEntity;
        }

        // Any path lists come from PairCandidate; a null result means no partner limiter with
        // swapped clusters exists.
        PairCandidate autoPair = findAutomaticPair(level, context, limiterPos, inputCluster, outputCluster);
        boolean automaticPair = autoPair != null;
        // A return path counts as authorized either through a contract whose far limiter still
        // exists or through an automatic pair.
        boolean authorizedReturnPath = (hasLinkedContract && linkedTargetExists) || automaticPair;
        // Limiters are walls during clustering, so both sides sharing one cluster means rotation
        // can reach one side from the other without passing through any limiter.
        boolean rawBypass = inputCluster != -1 && inputCluster == outputCluster;
        // The bypass route is traced from the output neighbour back to the input neighbour,
        // avoiding all limiters. It can still be empty when the search cap is hit first.
        List<BlockPos> rawBypassPath = rawBypass
                ? findPath(level, context.center(), context.radius(), outputPos, inputPos, context.limiters().keySet()).path()
                : List.of();

        // The role is computed before the warnings, but the warnings themselves read the raw flags
        // rather than the role string.
        String role = determineRole(inputAnchor, outputAnchor, importLimiter, exportLimiter, automaticPair);
        List<String> warnings = new ArrayList<>();
        if (rawBypass) {
            warnings.add("raw bypass path");
        }
        if (hasLinkedContract && !linkedTargetExists) {
            warnings.add("linked limiter missing");
        }
        // An export limiter or an automatic pair suppresses both anchor warnings. For example, a
        // limiter with no anchor on its input side, no contract and no pair gets "missing provider
        // anchor".
        if (!inputAnchor && !exportLimiter && !automaticPair) {
            warnings.add("missing provider anchor");
        }
        if (outputAnchor && !exportLimiter && !automaticPair) {
            warnings.add("anchor on customer side");
        }

        List<TraceRoute> routes = new ArrayList<>();
        // The first route always traces input, limiter, output, coloured by role. A bypass
        // overrides that colour to red.
        Vector3f limiterColor = colorForRole(role, rawBypass);
        routes.add(new TraceRoute("limiter-flow", List.of(inputPos, limiterPos, outputPos), limiterColor, WHITE));
        if (rawBypass && !rawBypassPath.isEmpty()) {
            routes.add(new TraceRoute("raw-bypass", rawBypassPath, RED, WHITE));
        }
        if (automaticPair) {
            if (!autoPair.customerPath().isEmpty()) {
                routes.add(new TraceRoute("authorized-customer-side", autoPair.customerPath(), GREEN, WHITE));
            }
            if (!autoPair.providerPath().isEmpty()) {
                routes.add(new TraceRoute("authorized-provider-return", autoPair.providerPath(), PURPLE, WHITE));
            }
        }
        // A straight two-point route to the contract partner is added only when no automatic pair
        // already shows green paths.
        if (hasLinkedContract && linkedTargetExists && !automaticPair) {
            BlockPos target = importLimiter ? linkedExport : linkedImport;
            routes.add(new TraceRoute("manual-linked-contract", List.of(limiterPos, target), GREEN, WHITE));
        }

        return new LimiterReport(
                limiterPos,
                role,
                limiter.getSuLimit(),
                limiter.getOwnerName(),
                input,
                output,
                inputAnchor,
                outputAnchor,
                hasLinkedContract,
                importLimiter,
                exportLimiter,
                linkedImport,
                linkedExport,
                linkedTargetExists,
                authorizedReturnPath,
                rawBypass,
                rawBypassPath,
                providerSources,
                customerSources,
                warnings,
                inputCluster,
                outputCluster,
                automaticPair ? autoPair.otherLimiter() : BlockPos.ZERO,
                routes
        );
    }

    /**
     * Contract flags win over geometry: import is checked before export, then automatic pairs,
     * then anchor placement alone. Example: no contract, a pair, an anchor on the input side only,
     * gives "AUTO IMPORT"; the same anchors without a pair give "IMPORT"; an anchor on the output
     * side only, without a pair, gives "EXPORT?".
     */
    private static String determineRole(boolean inputAnchor, boolean outputAnchor, boolean importLimiter, boolean exportLimiter, boolean automaticPair) {
        if (importLimiter) {
            return "IMPORT";
        }
        if (exportLimiter) {
            return "EXPORT";
        }
        if (automaticPair) {
            if (inputAnchor && !outputAnchor) {
                return "AUTO IMPORT";
            }
            if (!inputAnchor && outputAnchor) {
                return "AUTO EXPORT";
            }
            return "AUTO PAIR";
        }
        if (inputAnchor && !outputAnchor) {
            return "IMPORT";
        }
        if (!inputAnchor && outputAnchor) {
            return "EXPORT?";
        }
        return "STANDALONE";
    }

    /**
     * Checks are ordered so that the text EXPORT is tested before IMPORT. "AUTO EXPORT" and
     * "EXPORT?" come out purple, "AUTO IMPORT" blue, "AUTO PAIR" green, "STANDALONE" yellow, and
     * any bypass red.
     */
    private static Vector3f colorForRole(String role, boolean rawBypass) {
        if (rawBypass) {
            return RED;
        }
        if (role.contains("EXPORT")) {
            return PURPLE;
        }
        if (role.contains("IMPORT")) {
            return BLUE;
        }
        if (role.contains("PAIR")) {
            return GREEN;
        }
        return YELLOW;
    }

    /**
     * Returns the first other limiter, in scan order, whose input cluster equals this limiter's
     * output cluster and whose output cluster equals this one's input cluster. Together the two
     * form a loop between two separate clusters.
     */
    private static PairCandidate findAutomaticPair(ServerLevel level, ScanContext context, BlockPos limiterPos, int inputCluster, int outputCluster) {
        // With an unclustered side, or both sides already in one cluster (a raw bypass), no
        // pairing is attempted.
        if (inputCluster == -1 || outputCluster == -1 || inputCluster == outputCluster) {
            return null;
        }

        for (Map.Entry<BlockPos, NetworkLimiterBlockEntity> entry : context.limiters().entrySet()) {
            BlockPos otherPos = entry.getKey();
            if (otherPos.equals(limiterPos)) {
                continue;
            }
            BlockState otherState = entry.getValue().getBlockState();
            Direction otherInput = NetworkLimiterBlock.getInputDirection(otherState);
            Direction otherOutput = NetworkLimiterBlock.getOutputDirection(otherState);
            BlockPos otherInputPos = otherPos.relative(otherInput);
            BlockPos otherOutputPos = otherPos.relative(otherOutput);
            int otherInputCluster = context.clusters().clusterOf(otherInputPos);
            int otherOutputCluster = context.clusters().clusterOf(otherOutputPos);
            // Example: this limiter goes from cluster 3 to 5. Another going from 5 back to 3
            // matches, while one going from 3 to 5 does not.
            boolean swapped = inputCluster == otherOutputCluster && outputCluster == otherInputCluster;
            if (!swapped) {
                continue;
            }

            // All limiter positions are excluded, so neither path crosses through a limiter block.
            Set<BlockPos> excluded = context.limiters().keySet();
            // The customer path runs from this limiter's output neighbour to the partner's input
            // neighbour; both lie in the same cluster, so it exists unless the search cap
            // interrupts it.
            List<BlockPos> customerPath = findPath(level, context.center(), context.radius(), limiterPos.relative(NetworkLimiterBlock.getOutputDirection(context.limiters().get(limiterPos).getBlockState())), otherInputPos, excluded).path();
            // The provider path closes the loop, from the partner's output neighbour back to this
            // limiter's input neighbour.
            List<BlockPos> providerPath = findPath(level, context.center(), context.radius(), otherOutputPos, limiterPos.relative(NetworkLimiterBlock.getInputDirection(context.limiters().get(limiterPos).getBlockState())), excluded).path();
            return new PairCandidate(otherPos, customerPath, providerPath);
        }
        return null;
    }

    /**
     * Flood-fills kinetic blocks into numbered clusters starting at 1, giving each position at
     * most one id. A start position that is a limiter, already has an id, or is not kinetic is
     * skipped, so every cluster begins at an unclaimed kinetic block.
     */
    private static ClusterContext buildClusters(ServerLevel level, BlockPos center, int radius, Set<BlockPos> excludedLimiters) {
        Map<BlockPos, Integer> clusterIds = new HashMap<>();
        Map<Integer, ClusterInfo> clusters = new HashMap<>();
        int nextClusterId = 1;

        for (BlockPos mutable : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            BlockPos start = mutable.immutable();
            if (excludedLimiters.contains(start) || clusterIds.containsKey(start) || !isKineticLike(level, start)) {
                continue;
            }

            int clusterId = nextClusterId++;
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            Set<BlockPos> visited = new HashSet<>();
            queue.add(start);
            visited.add(start);
            // Positions get their id as soon as they are queued rather than when they are
            // dequeued, so the outer loop will not restart a cluster from a block that is already
            // waiting in the queue.
            clusterIds.put(start, clusterId);
            int sources = 0;

            while (!queue.isEmpty() && visited.size() <= MAX_VISITED) {
                BlockPos current = queue.removeFirst();
                // Counts generating kinetic block entities among the dequeued blocks as the
                // cluster's power sources.
                if (level.getBlockEntity(current) instanceof GeneratingKineticBlockEntity) {
                    sources++;
                }
                for (Direction direction : Direction.values()) {
                    BlockPos next = current.relative(direction);
                    // Neighbours are limited to the scanned cube and to faces that connects
                    // accepts, and limiter blocks are never entered. Limiters therefore split the
                    // network into separate clusters.
                    if (excludedLimiters.contains(next) || visited.contains(next) || !isInside(center, next, radius) || !connects(level, current, direction, next)) {
                        continue;
                    }
                    visited.add(next);
                    clusterIds.put(next, clusterId);
                    queue.addLast(next);
                }
            }
            // The visited set doubles as the cluster's block list, together with its source count.
            clusters.put(clusterId, new ClusterInfo(visited, sources));
        }

        return new ClusterContext(clusterIds, clusters);
    }

    /**
     * Breadth-first search over the same connection rules as clustering, so the path it returns
     * has the fewest steps. It returns notFound when either end lies outside the cube or is not
     * kinetic, when the cap is reached, or when the goal is unreachable. If start equals goal, the
     * result is the single-position path.
     */
    private static PathResult findPath(ServerLevel level, BlockPos center, int radius, BlockPos start, BlockPos goal, Set<BlockPos> excluded) {
        if (!isInside(center, start, radius) || !isInside(center, goal, radius) || !isKineticLike(level, start) || !isKineticLike(level, goal)) {
            return PathResult.notFound();
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        queue.add(start);
        visited.add(start);

        while (!queue.isEmpty() && visited.size() <= MAX_VISITED) {
            BlockPos current = queue.removeFirst();
            // The goal is checked when a position is dequeued, not when it is queued, so the start
            // itself can match.
            if (current.equals(goal)) {
                return PathResult.found(reconstruct(parent, start, goal));
            }

            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (excluded.contains(next) || visited.contains(next) || !isInside(center, next, radius) || !connects(level, current, direction, next)) {
                    continue;
                }
                visited.add(next);
                parent.put(next, current);
                queue.addLast(next);
            }
        }
        return PathResult.notFound();
    }

    /**
     * Walks parent links back from goal to start, then reverses them. For example, parents B→A and
     * C→B with start A and goal C give the list A, B, C.
     */
    private static List<BlockPos> reconstruct(Map<BlockPos, BlockPos> parent, BlockPos start, BlockPos goal) {
        List<BlockPos> reversed = new ArrayList<>();
        BlockPos current = goal;
        reversed.add(current);
        while (!current.equals(start)) {
            current = parent.get(current);
            // A broken chain yields an empty list rather than a partial path.
            if (current == null) {
                return List.of();
            }
            reversed.add(current);
        }
        List<BlockPos> result = new ArrayList<>();
        for (int i = reversed.size() - 1; i >= 0; i--) {
            result.add(reversed.get(i));
        }
        return result;
    }

    /**
     * Both blocks must be kinetic, and each one that has an axis property must allow the step's
     * direction under the rule above; without an axis property a block accepts any face.
     */
    private static boolean connects(ServerLevel level, BlockPos from, Direction direction, BlockPos to) {
        if (!isKineticLike(level, from) || !isKineticLike(level, to)) {
            return false;
        }
        BlockState fromState = level.getBlockState(from);
        BlockState toState = level.getBlockState(to);
        // A gearbox connects on the sides around its axis; other blocks with an axis connect along it.
        if (fromState.hasProperty(BlockStateProperties.AXIS) && (fromState.getValue(BlockStateProperties.AXIS) == direction.getAxis()) == fromState.is(AllBlocks.GEARBOX.get())) {
            return false;
        }
        if (toState.hasProperty(BlockStateProperties.AXIS) && (toState.getValue(BlockStateProperties.AXIS) == direction.getAxis()) == toState.is(AllBlocks.GEARBOX.get())) {
            return false;
        }
        return true;
    }

    /**
     * A block counts if its block entity is kinetic; otherwise its registry id is matched by
     * substring against a fixed list of names.
     */
    private static boolean isKineticLike(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof KineticBlockEntity) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        String key = id == null ? "" : id.toString();
        return key.contains("create:shaft")
                || key.contains("cogwheel")
                || key.contains("gearbox")
                || key.contains("clutch")
                || key.contains("belt")
                || key.contains("water_wheel")
                || key.contains("creative_motor")
                || key.contains("mechanical_bearing")
                || key.contains("createnetworking:network_limiter")
                || key.contains("createnetworking:contract_anchor")
                || key.contains("createnetworking:compact_fuse");
    }

    /**
     * Chebyshev containment: each coordinate may differ from the center by at most radius,
     * matching the cube that scan walks.
     */
    private static boolean isInside(BlockPos center, BlockPos pos, int radius) {
        return Math.abs(center.getX() - pos.getX()) <= radius
                && Math.abs(center.getY() - pos.getY()) <= radius
                && Math.abs(center.getZ() - pos.getZ()) <= radius;
    }

    /**
     * Draws a single, unanimated frame.
     */
    public static void highlight(ServerLevel level, ScanReport report) {
        highlightDetailed(level, report, 0);
    }

    /**
     * Draws outlines and routes for every limiter in the report. frame drives the animation and is
     * meant to advance once per call. Outline scales shrink from the limiter (0.78) to its input
     * (0.55) and output (0.48) neighbours so that nested cubes stay distinguishable.
     */
    public static void highlightDetailed(ServerLevel level, ScanReport report, int frame) {
        Set<String> renderedRoutes = new HashSet<>();
        for (LimiterReport limiter : report.limiters()) {
            Vector3f limiterColor = colorForRole(limiter.role(), limiter.rawBypass());
            drawBlockOutline(level, limiter.pos(), limiterColor, 0.78F);

            BlockPos inputPos = limiter.pos().relative(limiter.input());
            BlockPos outputPos = limiter.pos().relative(limiter.output());
            drawBlockOutline(level, inputPos, limiter.inputAnchor() ? GREEN : YELLOW, 0.55F);
            drawBlockOutline(level, outputPos, limiter.outputAnchor() ? RED : WHITE, 0.48F);

            // BlockPos.ZERO marks an unset contract end, so those are not outlined.
            if (limiter.hasLinkedContract() && limiter.linkedTargetExists()) {
                if (!limiter.linkedImport().equals(BlockPos.ZERO)) {
                    drawBlockOutline(level, limiter.linkedImport(), BLUE, 0.72F);
                }
                if (!limiter.linkedExport().equals(BlockPos.ZERO)) {
                    drawBlockOutline(level, limiter.linkedExport(), PURPLE, 0.72F);
                }
            }
            // Likewise BlockPos.ZERO in automaticPairLimiter means no pair was found.
            if (!limiter.automaticPairLimiter().equals(BlockPos.ZERO)) {
                drawBlockOutline(level, limiter.automaticPairLimiter(), GREEN, 0.72F);
            }

            for (TraceRoute route : limiter.routes()) {
                // A route with the same kind and identical positions, reported by more than one
                // limiter, is drawn only once per call.
                String key = route.kind() + ":" + route.path().toString();
                if (!renderedRoutes.add(key)) {
                    continue;
                }
                drawRoute(level, route, frame);
            }
        }
    }

    /**
     * Inset by 0.08 on each side, the box is 0.84 blocks wide and sits inside the block space; all
     * 12 edges are drawn.
     */
    private static void drawBlockOutline(ServerLevel level, BlockPos pos, Vector3f color, float scale) {
        double minX = pos.getX() + 0.08;
        double minY = pos.getY() + 0.08;
        double minZ = pos.getZ() + 0.08;
        double maxX = pos.getX() + 0.92;
        double maxY = pos.getY() + 0.92;
        double maxZ = pos.getZ() + 0.92;

        drawEdge(level, minX, minY, minZ, maxX, minY, minZ, color, scale);
        drawEdge(level, minX, minY, maxZ, maxX, minY, maxZ, color, scale);
        drawEdge(level, minX, maxY, minZ, maxX, maxY, minZ, color, scale);
        drawEdge(level, minX, maxY, maxZ, maxX, maxY, maxZ, color, scale);
        drawEdge(level, minX, minY, minZ, minX, minY, maxZ, color, scale);
        drawEdge(level, maxX, minY, minZ, maxX, minY, maxZ, color, scale);
        drawEdge(level, minX, maxY, minZ, minX, maxY, maxZ, color, scale);
        drawEdge(level, maxX, maxY, minZ, maxX, maxY, maxZ, color, scale);
        drawEdge(level, minX, minY, minZ, minX, maxY, minZ, color, scale);
        drawEdge(level, maxX, minY, minZ, maxX, maxY, minZ, color, scale);
        drawEdge(level, minX, minY, maxZ, minX, maxY, maxZ, color, scale);
        drawEdge(level, maxX, minY, maxZ, maxX, maxY, maxZ, color, scale);
    }

    private static void drawEdge(ServerLevel level, double x1, double y1, double z1, double x2, double y2, double z2, Vector3f color, float scale) {
        // Three steps give four points per edge, at t = 0, 1/3, 2/3 and 1; corners shared by three
        // edges receive a point from each.
        int steps = 3;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = x1 + (x2 - x1) * t;
            double y = y1 + (y2 - y1) * t;
            double z = z1 + (z2 - z1) * t;
            sparklePoint(level, x, y, z, color, scale, 1);
        }
    }

    /**
     * Draws a static blinking trail plus one pulse moving along the route, both a little above the
     * path blocks.
     */
    private static void drawRoute(ServerLevel level, TraceRoute route, int frame) {
        List<BlockPos> path = route.path();
        if (path == null || path.isEmpty()) {
            return;
        }
        // A single position has no segment to animate, so it gets only a fixed, denser marker.
        if (path.size() == 1) {
            BlockPos only = path.getFirst();
            sparklePoint(level, only.getX() + 0.5, only.getY() + 1.16, only.getZ() + 0.5, route.color(), 0.75F, 2);
            return;
        }

        for (int i = 0; i < path.size(); i++) {
            // Alternate positions light up, and the lit parity flips every 10 frames. floorMod
            // keeps negative frames in range.
            if (i % 2 == Math.floorMod(frame / 10, 2)) {
                BlockPos pos = path.get(i);
                sparklePoint(level, pos.getX() + 0.5, pos.getY() + 1.10, pos.getZ() + 0.5, route.color(), 0.58F, 1);
            }
        }

        // The pulse advances one step every 2 frames and takes 5 steps per segment. Example: 4
        // positions give 3 segments and a 15-step cycle; frame 22 gives step 11, segment 2,
        // partial 0.2.
        int segmentCount = path.size() - 1;
        int step = Math.floorMod(frame / 2, segmentCount * 5);
        int segment = Math.min(segmentCount - 1, step / 5);
        float partial = (step % 5) / 5.0F;
        BlockPos from = path.get(segment);
        BlockPos to = path.get(segment + 1);
        double x = from.getX() + 0.5 + (to.getX() - from.getX()) * partial;
        double y = from.getY() + 1.24 + (to.getY() - from.getY()) * partial;
        double z = from.getZ() + 0.5 + (to.getZ() - from.getZ()) * partial;
        sparklePoint(level, x, y, z, route.pulseColor(), 1.15F, 3);
    }

    private static void sparkleBlock(ServerLevel level, BlockPos pos, Vector3f color, float scale, int count) {
        sparklePoint(level, pos.getX() + 0.5, pos.getY() + 1.08, pos.getZ() + 0.5, color, scale, count);
    }

    /**
     * Sends particles from the server to nearby clients with a tiny spread and zero speed, so they
     * appear almost fixed in place.
     */
    private static void sparklePoint(ServerLevel level, double x, double y, double z, Vector3f color, float scale, int count) {
        DustParticleOptions options = new DustParticleOptions(color, scale);
        level.sendParticles(options, x, y, z, count, 0.008, 0.008, 0.008, 0.0);
    }

    /**
     * Counts cover the whole scanned cube, and limiters follow scan order.
     */
    public record ScanReport(BlockPos center, int radius, int kineticBlocks, int anchors, int fuses, List<LimiterReport> limiters) {
    }

    /**
     * linkedImport, linkedExport and automaticPairLimiter hold BlockPos.ZERO when unset.
     * inputCluster and outputCluster are -1 for a side outside all clusters, and routes is what
     * highlightDetailed draws.
     */
    public record LimiterReport(
            BlockPos pos,
            String role,
            int limit,
            String owner,
            Direction input,
            Direction output,
            boolean inputAnchor,
            boolean outputAnchor,
            boolean hasLinkedContract,
            boolean importLimiter,
            boolean exportLimiter,
            BlockPos linkedImport,
            BlockPos linkedExport,
            boolean linkedTargetExists,
            boolean authorizedReturnPath,
            boolean rawBypass,
            List<BlockPos> bypassPath,
            int providerSources,
            int customerSources,
            List<String> warnings,
            int inputCluster,
            int outputCluster,
            BlockPos automaticPairLimiter,
            List<TraceRoute> routes
    ) {
    }

    /**
     * color is used for the trail, and pulseColor for the moving dot.
     */
    public record TraceRoute(String kind, List<BlockPos> path, Vector3f color, Vector3f pulseColor) {
    }

    /**
     * Bundles what each limiter analysis shares: the scan bounds, every limiter by position, and
     * the clusters.
     */
    private record ScanContext(
            BlockPos center,
            int radius,
            Map<BlockPos, NetworkLimiterBlockEntity> limiters,
            ClusterContext clusters
    ) {
    }

    private record ClusterContext(Map<BlockPos, Integer> clusterIds, Map<Integer, ClusterInfo> clusters) {
        /**
         * -1 means the position belongs to no cluster.
         */
        private int clusterOf(BlockPos pos) {
            return clusterIds.getOrDefault(pos, -1);
        }

        /**
         * Returns null for -1 or any unknown id, which analyzeLimiter treats as zero sources.
         */
        private ClusterInfo info(int id) {
            return clusters.get(id);
        }
    }

    /**
     * blocks is the visited set from the flood fill, and sourceCount the generators found in it.
     */
    private record ClusterInfo(Set<BlockPos> blocks, int sourceCount) {
    }

    /**
     * otherLimiter is the partner position, and either path may be empty when the search gives up.
     */
    private record PairCandidate(BlockPos otherLimiter, List<BlockPos> customerPath, List<BlockPos> providerPath) {
    }

    /**
     * notFound always carries an empty list, so callers that read only path() can test isEmpty
     * instead of the flag.
     */
    private record PathResult(boolean found, List<BlockPos> path) {
        private static PathResult found(List<BlockPos> path) {
            return new PathResult(true, path);
        }

        private static PathResult notFound() {
            return new PathResult(false, List.of());
        }
    }
}
