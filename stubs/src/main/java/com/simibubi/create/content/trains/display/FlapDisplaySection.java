// Stand-in for Create's FlapDisplaySection: one text run of a display board line.
package com.simibubi.create.content.trains.display;

import net.minecraft.network.chat.Component;

public class FlapDisplaySection {
    private Component text;

    public Component getText() {
        return text;
    }

    public void setText(Component text) {
        this.text = text;
    }
}
