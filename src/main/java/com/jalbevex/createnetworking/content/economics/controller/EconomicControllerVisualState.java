/*
 * Four display states of the controller block, each serialised by a lowercase name. Only ON and
 * ERROR_B count as lit, so swapping error frames switches the light between off and on while both
 * frames still report an error.
 */
package com.jalbevex.createnetworking.content.economics.controller;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

public enum EconomicControllerVisualState implements StringRepresentable {
	OFF("off"),
	ON("on"),
	ERROR_A("error_a"),
	ERROR_B("error_b");

	private final String serializedName;

	EconomicControllerVisualState(String serializedName) {
		this.serializedName = serializedName;
	}

	public boolean isError() {
		return this == ERROR_A || this == ERROR_B;
	}

	public boolean isLit() {
		return this == ON || this == ERROR_B;
	}

	/**
	 * Test cycle: OFF goes to ON, ON goes to ERROR_A, and either error state goes back to OFF.
	 */
	public EconomicControllerVisualState nextTestState() {
		return switch (this) {
			case OFF -> ON;
			case ON -> ERROR_A;
			case ERROR_A, ERROR_B -> OFF;
		};
	}

	public EconomicControllerVisualState toggledErrorFrame() {
		return switch (this) {
			case ERROR_A -> ERROR_B;
			case ERROR_B -> ERROR_A;
			default -> this;
		};
	}

	@Override
	public @NotNull String getSerializedName() {
		return this.serializedName;
	}
}
