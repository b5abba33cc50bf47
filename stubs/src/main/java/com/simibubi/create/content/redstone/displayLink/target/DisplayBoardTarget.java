// Stand-in for Create's DisplayBoardTarget: writes lines into the controller of a display board.
package com.simibubi.create.content.redstone.displayLink.target;

import java.util.List;

import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import net.minecraft.network.chat.MutableComponent;

public class DisplayBoardTarget extends DisplayTarget {
    public static final DisplayBoardTarget INSTANCE = new DisplayBoardTarget();

    private static FlapDisplayBlockEntity controller(DisplayLinkContext context) {
        return context.getTargetBlockEntity() instanceof FlapDisplayBlockEntity board ? board.getController() : null;
    }

    @Override
    public void acceptText(int line, List<MutableComponent> text, DisplayLinkContext context) {
        FlapDisplayBlockEntity controller = controller(context);
        if (controller == null)
            return;
        for (int i = 0; i < text.size(); i++)
            controller.applyTextFromLink(line + i, text.get(i));
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        FlapDisplayBlockEntity controller = controller(context);
        return controller == null ? new DisplayTargetStats(1, 1, this)
            : new DisplayTargetStats(controller.getLines().size(), controller.getMaxCharCount(), this);
    }
}
