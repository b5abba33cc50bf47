// Stand-in for FML's FMLClientSetupEvent: only what Create Networking calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
