// Stand-in for Catnip's Pointing: the direction a Ponder control hint points.
package net.createmod.catnip.math;

public enum Pointing {
    UP, LEFT, DOWN, RIGHT
}
