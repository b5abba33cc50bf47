/*
 * Client screen for the limiter menu, with three tabs that each show their own widgets and
 * read-outs taken from the block entity at the menu's position. Flip, toggle, claim, owner reset
 * and saving a limit are all sent to the server as menu button ids through sendButton, so the
 * screen never changes the block entity itself. Every container tick re-reads the limiter to
 * refresh button activity, the toggle label and the limit box text, then re-runs validation and
 * visibility. renderBg draws the frame and panel, and renderForeground draws the active tab's text
 * from the live block entity on each frame.
 */
package com.jalbevex.createnetworking.content.networklimiter;

import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;

public class NetworkLimiterScreen extends AbstractSimiContainerScreen<NetworkLimiterMenu> {

	/**
	 * Tab ids: activeTab holds one of these, and getTabTitle, updateWidgetVisibility and
	 * renderForeground all switch on it.
	 */
	private static final int TAB_OVERVIEW = 0;
	private static final int TAB_CONTRACT = 1;
	private static final int TAB_SAFETY = 2;

	private static final int TEXT = 0xFFE7E0D0;
	private static final int MUTED = 0xFF9C9485;
	private static final int BRASS = 0xFFE6B85D;
	private static final int BLUE = 0xFF7BCBFF;
	private static final int GREEN = 0xFF65E36D;
	private static final int YELLOW = 0xFFFFD35A;
	private static final int RED = 0xFFFF5C5C;

	private static final int OUTER = 0xFF0E0B08;
	private static final int BODY = 0xFF1B1510;
	private static final int PANEL = 0xFF251C14;
	private static final int PANEL_DARK = 0xFF120F0B;
	private static final int PANEL_HEADER = 0xFF3A2C1B;
	private static final int BORDER = 0xFF6A5128;

	private int activeTab = TAB_OVERVIEW;

	private Button overviewTabButton;
	private Button contractTabButton;
	private Button safetyTabButton;
	private Button flipButton;
	private Button toggleButton;
	private Button claimButton;
	private Button resetOwnerButton;
	private Button saveButton;
	private EditBox limitBox;

	/**
	 * Text and colour shown under the limit box on the contract tab; updateValidationState
	 * recomputes them whenever the box changes and again on every tick.
	 */
	private String validationMessage = "";
	private int validationColor = GREEN;

	public NetworkLimiterScreen(NetworkLimiterMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		// The width and height set here are the imageWidth and imageHeight that renderBg uses to
		// size the outer frame.
		setWindowSize(330, 224);
	}

	@Override
	protected void init() {
		super.init();

		int left = this.leftPos;
		int top = this.topPos;

		// Widget bounds are offsets from leftPos and topPos, so every widget is rebuilt whenever
		// init runs again.
		overviewTabButton = Button.builder(Component.literal("Overview"), button -> setTab(TAB_OVERVIEW))
			.bounds(left + 16, top + 42, 94, 18)
			.build();
		contractTabButton = Button.builder(Component.literal("Contract"), button -> setTab(TAB_CONTRACT))
			.bounds(left + 118, top + 42, 94, 18)
			.build();
		safetyTabButton = Button.builder(Component.literal("Safety"), button -> setTab(TAB_SAFETY))
			.bounds(left + 220, top + 42, 94, 18)
			.build();

		flipButton = Button.builder(Component.literal("Flip I/O"), button -> sendButton(NetworkLimiterMenu.BUTTON_FLIP_DIRECTION))
			.bounds(left + 22, top + 177, 86, 20)
			.build();

		toggleButton = Button.builder(Component.literal("Disable Output"), button -> sendButton(NetworkLimiterMenu.BUTTON_TOGGLE_OUTPUT))
			.bounds(left + 116, top + 177, 126, 20)
			.build();

		claimButton = Button.builder(Component.literal("Claim"), button -> sendButton(NetworkLimiterMenu.BUTTON_CLAIM))
			.bounds(left + 206, top + 104, 92, 20)
			.build();
		resetOwnerButton = Button.builder(Component.literal("Admin Reset"), button -> sendButton(NetworkLimiterMenu.BUTTON_RESET_OWNER))
			.bounds(left + 206, top + 130, 92, 20)
			.build();

		// Ten digits is enough to go past int range, which is why parseLimitInput parses the value
		// as a long before it range-checks it.
		limitBox = new EditBox(this.font, left + 94, top + 100, 136, 18, Component.literal("SU Limit"));
		limitBox.setMaxLength(10);
		limitBox.setBordered(true);
		limitBox.setCanLoseFocus(true);
		limitBox.setTextColor(0xFFFFFFFF);
		limitBox.setTextColorUneditable(0xFF9B9387);
		// The empty string passes the filter so the user can clear the box; validation then shows
		// "Enter value" and Save stays disabled.
		limitBox.setFilter(value -> value.isEmpty() || value.matches("\\d+"));
		limitBox.setResponder(value -> updateValidationState());

		// Seeds the box with the stored limit. If the block entity isn't loaded yet, the box stays
		// empty until containerTick finds the limiter and fills it in.
		NetworkLimiterBlockEntity limiter = getLimiter();
		if (limiter != null) {
			limitBox.setValue(String.valueOf(limiter.getSuLimit()));
		}

		saveButton = Button.builder(Component.literal("Save"), button -> saveLimit())
			.bounds(left + 240, top + 99, 58, 20)
			.build();

		addRenderableWidget(overviewTabButton);
		addRenderableWidget(contractTabButton);
		addRenderableWidget(safetyTabButton);
		addRenderableWidget(flipButton);
		addRenderableWidget(toggleButton);
		addRenderableWidget(claimButton);
		addRenderableWidget(resetOwnerButton);
		addRenderableWidget(limitBox);
		addRenderableWidget(saveButton);

		// These two calls must come after every widget is built, because updateWidgetVisibility
		// dereferences all six action widgets.
		updateValidationState();
		updateWidgetVisibility();
	}

	private void setTab(int tab) {
		activeTab = tab;
		updateWidgetVisibility();
	}

	/**
	 * Runs every client tick. It uses the local player to work out configure and override rights
	 * on the client's copy of the block entity, then refreshes the widgets. If the limiter, client
	 * or player is missing, it returns early and all widget states stay as they were.
	 */
	@Override
	protected void containerTick() {
		super.containerTick();
		NetworkLimiterBlockEntity limiter = getLimiter();
		if (limiter == null || minecraft == null || minecraft.player == null)
			return;

		boolean canConfigure = limiter.canPlayerConfigure(minecraft.player);
		boolean canOverride = limiter.canPlayerOverride(minecraft.player);

		// The current tab's button is disabled so that it reads as the selected tab.
		overviewTabButton.active = activeTab != TAB_OVERVIEW;
		contractTabButton.active = activeTab != TAB_CONTRACT;
		safetyTabButton.active = activeTab != TAB_SAFETY;

		flipButton.active = canConfigure;
		toggleButton.active = canConfigure;
		// Save is enabled only when the input parses within range and differs from the stored
		// limit. For example, with a stored limit of 500, typing "500" keeps it disabled, while
		// "600" enables it if that is within the dynamic max.
		saveButton.active = canConfigure && isLimitInputValid() && parseLimitInput() != limiter.getSuLimit();
		claimButton.active = !limiter.hasOwner();
		resetOwnerButton.active = limiter.hasOwner() && canOverride;

		// In breaker mode this same button reads Reset, Open or Close depending on the lock and
		// manual-enabled state, but it still sends BUTTON_TOGGLE_OUTPUT.
		if (limiter.isSafetyBreaker()) {
			toggleButton.setMessage(Component.literal(
				limiter.isSafetyLocked() ? "Reset Breaker" : limiter.isManualEnabled() ? "Open Breaker" : "Close Breaker"));
		} else {
			toggleButton.setMessage(Component.literal(limiter.isManualEnabled() ? "Disable Output" : "Enable Output"));
		}
		claimButton.setMessage(Component.literal(limiter.hasOwner() ? "Claimed" : "Claim"));

		limitBox.setEditable(canConfigure);
		// The box is resynced from the block entity only while it is unfocused, so server updates
		// don't overwrite a value the user is still typing.
		if (!limitBox.isFocused()) {
			String current = String.valueOf(limiter.getSuLimit());
			if (!limitBox.getValue().equals(current)) {
				limitBox.setValue(current);
			}
		}

		updateValidationState();
		updateWidgetVisibility();
	}

	/**
	 * Shows or hides only the action widgets for each tab; the three tab buttons are never hidden
	 * here.
	 */
	private void updateWidgetVisibility() {
		boolean overview = activeTab == TAB_OVERVIEW;
		boolean contract = activeTab == TAB_CONTRACT;
		boolean safety = activeTab == TAB_SAFETY;

		flipButton.visible = overview;
		toggleButton.visible = overview;

		limitBox.visible = contract;
		saveButton.visible = contract;

		claimButton.visible = safety;
		resetOwnerButton.visible = safety;
	}

	/**
	 * A negative parse result means the input is empty, non-numeric or out of range, and nothing
	 * is sent. Dropping focus after sending lets the next tick resync the box with whatever limit
	 * the server keeps.
	 */
	private void saveLimit() {
		int parsed = parseLimitInput();
		if (parsed < 0)
			return;

		// The new limit travels as a button id offset by 1,000,000
		sendButton(NetworkLimiterMenu.BUTTON_SET_LIMIT_BASE + parsed);
		if (limitBox != null)
			limitBox.setFocused(false);
	}

	/**
	 * The game mode forwards the id for this container to the server, where the menu decides what
	 * it means. Nothing is sent if the client or game mode is absent.
	 */
	private void sendButton(int id) {
		if (minecraft == null || minecraft.gameMode == null)
			return;
		minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
	}

	/**
	 * Looks up the block entity afresh on each call. It returns null when there is no level or
	 * when the block at the menu's position isn't a limiter, and every caller must handle that
	 * null.
	 */
	private NetworkLimiterBlockEntity getLimiter() {
		if (minecraft == null || minecraft.level == null)
			return null;

		BlockEntity blockEntity = minecraft.level.getBlockEntity(menu.getBlockPos());
		if (blockEntity instanceof NetworkLimiterBlockEntity limiter)
			return limiter;
		return null;
	}

	/**
	 * Upper bound for typed limits: the limiter's current settable maximum, floored at 0. When no
	 * limiter is loaded it falls back to the static MAX_SU_LIMIT.
	 */
	private int getDynamicMaxLimit() {
		NetworkLimiterBlockEntity limiter = getLimiter();
		if (limiter == null)
			return NetworkLimiterBlockEntity.MAX_SU_LIMIT;

		return Math.max(0, limiter.getMaxSettableSuLimit());
	}

	/**
	 * Returns the limit, or -1 for empty, non-numeric or out-of-range input. Parsing as a long
	 * means "9999999999" fails the range check instead of wrapping when it is cast to int.
	 */
	private int parseLimitInput() {
		String raw = limitBox == null ? "" : limitBox.getValue().trim();
		if (raw.isEmpty())
			return -1;

		try {
			long value = Long.parseLong(raw);
			int dynamicMax = getDynamicMaxLimit();
			if (value < 0 || value > NetworkLimiterBlockEntity.MAX_SU_LIMIT || value > dynamicMax)
				return -1;
			return (int) value;
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	private boolean isLimitInputValid() {
		return parseLimitInput() >= 0;
	}

	/**
	 * Uses the same checks as parseLimitInput to choose a message. The dynamic max is tested first
	 * so the user sees the real bound: input 5000 with a settable max of 2000 shows "Max 2,000" in
	 * red.
	 */
	private void updateValidationState() {
		if (limitBox == null) {
			validationMessage = "";
			validationColor = GREEN;
			return;
		}

		String raw = limitBox.getValue().trim();
		if (raw.isEmpty()) {
			validationMessage = "Enter value";
			validationColor = YELLOW;
			return;
		}

		try {
			long value = Long.parseLong(raw);
			int dynamicMax = getDynamicMaxLimit();
			if (value > dynamicMax) {
				validationMessage = "Max " + formatInt(dynamicMax);
				validationColor = RED;
			} else if (value < 0 || value > NetworkLimiterBlockEntity.MAX_SU_LIMIT) {
				validationMessage = "Invalid";
				validationColor = RED;
			} else {
				validationMessage = "Ready";
				validationColor = GREEN;
			}
		} catch (NumberFormatException ignored) {
			validationMessage = "Invalid";
			validationColor = RED;
		}
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Either of these two key codes, pressed while the limit box has focus, saves the limit
		// and consumes the key. Any other key, or a key pressed without focus, falls through to
		// the default handling.
		if ((keyCode == 257 || keyCode == 335) && limitBox != null && limitBox.isFocused()) {
			saveLimit();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
		int x = leftPos;
		int y = topPos;

		// The content panel takes its title from the active tab, and only the overview tab adds an
		// inset behind its status row.
		drawFrame(graphics, x, y, imageWidth, imageHeight);
		drawPanel(graphics, x + 14, y + 68, 302, 138, getTabTitle());

		if (activeTab == TAB_OVERVIEW) {
			drawInset(graphics, x + 24, y + 88, 282, 18);
		}
	}

	@Override
	protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		NetworkLimiterBlockEntity limiter = getLimiter();
		int x = leftPos;
		int y = topPos;

		graphics.drawString(font, Component.literal("Create Networking")
			.withStyle(ChatFormatting.GOLD), x + 20, y + 17, BRASS, false);
		graphics.drawString(font, Component.literal("Network Limiter")
			.withStyle(ChatFormatting.GRAY), x + 217, y + 17, 0xFFC8C0B2, false);

		// Without a loaded limiter, only the header and a warning are drawn, and the tab content
		// is skipped.
		if (limiter == null) {
			graphics.drawString(font, "Limiter missing", x + 28, y + 90, RED, false);
			super.renderForeground(graphics, mouseX, mouseY, partialTicks);
			return;
		}

		switch (activeTab) {
			case TAB_CONTRACT -> renderContract(graphics, limiter, x, y);
			case TAB_SAFETY -> renderSafety(graphics, limiter, x, y);
			case TAB_OVERVIEW -> renderOverview(graphics, limiter, x, y);
			default -> renderOverview(graphics, limiter, x, y);
		}

		super.renderForeground(graphics, mouseX, mouseY, partialTicks);
	}

	private void renderOverview(GuiGraphics graphics, NetworkLimiterBlockEntity limiter, int x, int y) {
		// The swatch and the status text share the one colour from getStatusColor.
		int statusColor = getStatusColor(limiter);
		graphics.fill(x + 28, y + 90, x + 42, y + 104, statusColor);
		graphics.drawString(font, getStatusText(limiter), x + 52, y + 93, statusColor, false);

		graphics.drawString(font, "Owner", x + 28, y + 118, MUTED, false);
		graphics.drawString(font, limiter.getOwnerName().isBlank() ? "Unassigned" : limiter.getOwnerName(), x + 82, y + 118, TEXT, false);

		graphics.drawString(font, "Input", x + 28, y + 134, MUTED, false);
		graphics.drawString(font, limiter.getInputDirectionName(), x + 82, y + 134, BLUE, false);
		graphics.drawString(font, "Output", x + 172, y + 134, MUTED, false);
		graphics.drawString(font, limiter.getOutputDirectionName(), x + 230, y + 134, GREEN, false);

		graphics.drawString(font, "Speed", x + 28, y + 150, MUTED, false);
		// Breaker mode shows the limiter's own speed; otherwise the input-side speed is shown.
		graphics.drawString(font, format(limiter.isSafetyBreaker() ? limiter.getSpeed() : limiter.getInputSpeed()) + " RPM",
			x + 82, y + 150, BLUE, false);

		if (limiter.isSafetyBreaker()) {
			graphics.drawString(font, "Flow", x + 172, y + 150, MUTED, false);
			graphics.drawString(font, limiter.allowsSafetyPassThrough() ? "PASS" : "OPEN", x + 230, y + 150,
				limiter.allowsSafetyPassThrough() ? GREEN : RED, false);
		} else {
			graphics.drawString(font, "Import", x + 172, y + 150, MUTED, false);
			// Net import is shown against transmission capacity and turns red while the output is
			// overloaded.
			graphics.drawString(font,
				format(limiter.getNetProviderImportSu()) + " / " + format(limiter.getTransmissionCapacitySu()) + " SU",
				x + 230, y + 150, limiter.isOutputOverloaded() ? RED : GREEN, false);
		}
	}

	private void renderContract(GuiGraphics graphics, NetworkLimiterBlockEntity limiter, int x, int y) {
		graphics.drawString(font, "SU Limit", x + 28, y + 104, MUTED, false);
		graphics.drawString(font, validationMessage, x + 28, y + 126, validationColor, false);

		graphics.drawString(font, "Anchor", x + 28, y + 144, MUTED, false);
		// The anchor status is green only when the anchor is connected and the contract isn't
		// denied for capacity.
		graphics.drawString(font, limiter.getAnchorStatusText(), x + 128, y + 144,
			limiter.isAnchorConnected() && !limiter.isContractDeniedByCapacity() ? GREEN : RED, false);

		graphics.drawString(font, "Local Capacity", x + 28, y + 160, MUTED, false);
		graphics.drawString(font, formatInt(limiter.getProviderCapacitySu()) + " SU", x + 128, y + 160, BRASS, false);

		graphics.drawString(font, "Local Free", x + 28, y + 176, MUTED, false);
		graphics.drawString(font, formatInt(limiter.getProviderAvailableSu()) + " SU", x + 128, y + 176,
			limiter.getProviderAvailableSu() > 0 ? GREEN : RED, false);

		graphics.drawString(font, "Max Contract", x + 28, y + 192, MUTED, false);
		graphics.drawString(font, formatInt(limiter.getMaxSettableSuLimit()) + " SU", x + 128, y + 192, YELLOW, false);

		graphics.drawString(font, "Output", x + 216, y + 144, MUTED, false);
		// Transmission capacity is shown against the effective limit, and provider usage is shown
		// below it.
		graphics.drawString(font, formatInt(limiter.getTransmissionCapacitySu()) + " / " + formatInt(limiter.getEffectiveSuLimit()) + " SU",
			x + 216, y + 160, BRASS, false);

		graphics.drawString(font, "Used", x + 216, y + 176, MUTED, false);
		graphics.drawString(font, formatInt(limiter.getProviderUsedSu()) + " SU", x + 216, y + 192, TEXT, false);
	}

	/**
	 * Read-outs that warrant attention, such as local sources, local generation and adjacent
	 * limiters, switch from plain text colour to yellow when present.
	 */
	private void renderSafety(GuiGraphics graphics, NetworkLimiterBlockEntity limiter, int x, int y) {
		graphics.drawString(font, "Diagnostics", x + 28, y + 92, BRASS, false);
		graphics.drawString(font, "State", x + 28, y + 112, MUTED, false);
		graphics.drawString(font, getSafetyText(limiter), x + 138, y + 112, getSafetyColor(limiter), false);

		graphics.drawString(font, "Local Sources", x + 28, y + 128, MUTED, false);
		graphics.drawString(font, String.valueOf(limiter.getForeignOutputSources()), x + 160, y + 128,
			limiter.getForeignOutputSources() > 0 ? YELLOW : TEXT, false);

		graphics.drawString(font, "Local Generation", x + 28, y + 144, MUTED, false);
		graphics.drawString(font, format(limiter.getCustomerLocalGenerationSu()) + " SU", x + 160, y + 144,
			limiter.getCustomerLocalGenerationSu() > 0.0F ? YELLOW : TEXT, false);

		graphics.drawString(font, "Upstream Limiter", x + 28, y + 160, MUTED, false);
		graphics.drawString(font, yesNo(limiter.hasDirectUpstreamLimiter()), x + 160, y + 160,
			limiter.hasDirectUpstreamLimiter() ? YELLOW : TEXT, false);

		graphics.drawString(font, "Downstream Limiter", x + 28, y + 176, MUTED, false);
		graphics.drawString(font, yesNo(limiter.hasDirectDownstreamLimiter()), x + 160, y + 176,
			limiter.hasDirectDownstreamLimiter() ? YELLOW : TEXT, false);

		graphics.drawString(font, "Access", x + 206, y + 92, BRASS, false);
		String owner = limiter.getOwnerName().isBlank() ? "Unassigned" : limiter.getOwnerName();
		graphics.drawString(font, "Owner:", x + 206, y + 158, MUTED, false);
		graphics.drawString(font, owner, x + 262, y + 158, TEXT, false);
		graphics.drawString(font, "Protection", x + 206, y + 180, MUTED, false);
		graphics.drawString(font, limiter.hasOwner() ? "Owner locked" : "Unclaimed", x + 206, y + 192,
			limiter.hasOwner() ? YELLOW : GREEN, false);
	}

	private String getTabTitle() {
		return switch (activeTab) {
			case TAB_CONTRACT -> "Power Contract";
			case TAB_SAFETY -> "Safety Diagnostics";
			default -> "Overview";
		};
	}

	/**
	 * Nested fills: the outer border, then the body inset by 4, a header band from y+10 to y+35,
	 * and two 2-pixel rules, one under the header and one near the bottom.
	 */
	private void drawFrame(GuiGraphics graphics, int x, int y, int w, int h) {
		graphics.fill(x, y, x + w, y + h, OUTER);
		graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, BODY);
		graphics.fill(x + 10, y + 10, x + w - 10, y + 35, PANEL_HEADER);
		graphics.fill(x + 10, y + 36, x + w - 10, y + 38, BORDER);
		graphics.fill(x + 10, y + h - 10, x + w - 10, y + h - 8, BORDER);
	}

	private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h, String title) {
		graphics.fill(x, y, x + w, y + h, BORDER);
		graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_DARK);
		graphics.fill(x + 1, y + 1, x + w - 1, y + 15, PANEL);
		graphics.drawString(font, title, x + 7, y + 4, BRASS, false);
	}

	private void drawInset(GuiGraphics graphics, int x, int y, int w, int h) {
		graphics.fill(x, y, x + w, y + h, 0xFF0C0A08);
		graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF1A140F);
	}

	/**
	 * Checks run in priority order and the first match wins. Breaker mode has its own three
	 * states; otherwise the order is capacity denial, safety lock, disabled output, standalone, no
	 * input speed, overload, reverse flow, then warnings. For example, a disabled limiter with no
	 * anchor reads OUTPUT DISABLED. Speeds within 0.01 of zero count as no input.
	 */
	private String getStatusText(NetworkLimiterBlockEntity limiter) {
		if (limiter.isSafetyBreaker()) {
			if (limiter.isSafetyLocked())
				return "SAFETY TRIPPED";
			return limiter.isSafetyLinkArmed() ? "SAFETY ARMED" : "SAFETY MISWIRED";
		}
		if (limiter.isContractDeniedByCapacity())
			return "PROVIDER CAPACITY EXCEEDED";
		if (limiter.isSafetyLocked())
			return "SAFETY LOCKED";
		if (!limiter.isManualEnabled())
			return "OUTPUT DISABLED";
		if (!limiter.isAnchorConnected())
			return Math.abs(limiter.getInputSpeed()) <= 0.01F ? "STANDALONE - NO INPUT" : "STANDALONE";
		if (Math.abs(limiter.getInputSpeed()) <= 0.01F)
			return "NO INPUT SPEED";
		if (limiter.isOutputOverloaded())
			return "OUTPUT OVERLOADED";
		if (limiter.isReverseFlowDetected())
			return "REVERSE FLOW";
		if (limiter.getForeignOutputSources() > 0 || limiter.hasDirectUpstreamLimiter() || limiter.hasDirectDownstreamLimiter())
			return "POWERED WITH WARNINGS";
		return "OUTPUT POWERED";
	}

	/**
	 * Colour groups the blocking conditions together as red and no input as blue. Reverse flow
	 * does not affect the colour, so it shows green, or yellow when warnings are present.
	 */
	private int getStatusColor(NetworkLimiterBlockEntity limiter) {
		if (limiter.isSafetyBreaker()) {
			if (limiter.isSafetyLocked() || !limiter.isManualEnabled())
				return RED;
			return limiter.isSafetyLinkArmed() ? GREEN : YELLOW;
		}
		if (limiter.isContractDeniedByCapacity() || limiter.isSafetyLocked() || limiter.isOutputOverloaded() || !limiter.isManualEnabled())
			return RED;
		if (Math.abs(limiter.getInputSpeed()) <= 0.01F)
			return BLUE;
		return limiter.getForeignOutputSources() > 0 || limiter.hasDirectUpstreamLimiter() || limiter.hasDirectDownstreamLimiter()
			? YELLOW
			: GREEN;
	}

	/**
	 * First match wins. A detected loop is reported ahead of capacity and reverse flow, and its
	 * label depends on whether a safety link exists.
	 */
	private String getSafetyText(NetworkLimiterBlockEntity limiter) {
		if (limiter.isSafetyBreaker()) {
			if (limiter.isSafetyLocked())
				return "Breaker Tripped";
			return limiter.isSafetyLinkArmed() ? "Breaker Armed" : "Breaker Miswired";
		}
		if (limiter.isLoopDetected())
			return limiter.hasSafetyLink() ? "Bypass Detected" : "Unprotected Loop";
		if (limiter.isContractDeniedByCapacity())
			return "Main Capacity";
		if (limiter.isReverseFlowDetected())
			return "Reverse Flow";
		if (limiter.hasDirectUpstreamLimiter())
			return "Upstream Cap";
		if (limiter.hasDirectDownstreamLimiter())
			return "Limiter Chain";
		if (limiter.isReverseFlowDetected())
			return "Reverse Flow";
		if (limiter.getForeignOutputSources() > 0)
			return "Local Generation";
		return "OK";
	}

	/**
	 * The colour is worked out separately from the text. A safety lock alone turns it red while
	 * the text reads "OK", and reverse flow alone leaves it green.
	 */
	private int getSafetyColor(NetworkLimiterBlockEntity limiter) {
		if (limiter.isSafetyLocked() || limiter.isContractDeniedByCapacity() || limiter.isLoopDetected())
			return RED;
		if (limiter.hasDirectUpstreamLimiter() || limiter.hasDirectDownstreamLimiter() || limiter.getForeignOutputSources() > 0)
			return YELLOW;
		return GREEN;
	}

	private String yesNo(boolean value) {
		return value ? "yes" : "no";
	}

	/**
	 * Values within 0.01 of a whole number print as integers, so 32.004 becomes "32". Others get
	 * one decimal in the root locale, so 12.5 becomes "12.5".
	 */
	private String format(float value) {
		if (Math.abs(value - Math.round(value)) < 0.01F)
			return Integer.toString(Math.round(value));
		return String.format(Locale.ROOT, "%.1f", value);
	}

	/**
	 * Groups thousands under Locale.ROOT, so 25000 prints as "25,000".
	 */
	private String formatInt(int value) {
		return String.format(Locale.ROOT, "%,d", value);
	}
}
