// Stand-in for FML's FMLCommonSetupEvent: only what Create Networking calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
