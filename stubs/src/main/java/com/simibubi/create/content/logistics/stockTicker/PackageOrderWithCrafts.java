// Stand-in for Create's PackageOrderWithCrafts: the ordered stacks (no crafting recipes here).
package com.simibubi.create.content.logistics.stockTicker;

import java.util.List;

import com.simibubi.create.content.logistics.BigItemStack;

public record PackageOrderWithCrafts(List<BigItemStack> stacks) {
    public static PackageOrderWithCrafts simple(List<BigItemStack> stacks) {
        return new PackageOrderWithCrafts(List.copyOf(stacks));
    }

    public boolean isEmpty() {
        return stacks.stream().allMatch(s -> s.stack.isEmpty() || s.count <= 0);
    }
}
