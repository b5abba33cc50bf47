// Stand-in for Create's CrushingWheelBlock: here the host's stress consumer, a shaft-through block along AXIS.
package com.simibubi.create.content.kinetics.crusher;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Create's crushing wheel also builds a controller with its paired wheel; this one doesn't.
 */
public class CrushingWheelBlock extends AbstractEncasedShaftBlock implements IBE<CrushingWheelBlockEntity> {
    public CrushingWheelBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<CrushingWheelBlockEntity> getBlockEntityClass() {
        return CrushingWheelBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CrushingWheelBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.CRUSHING_WHEEL;
    }
}
