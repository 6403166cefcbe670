// Stand-in for the slide-to-unlock UI library (com.github.romychab:slidetounlock, not served): the renderer choice (SlideLayout draws itself).
package com.github.romychab.slidetounlock.renderers;

public class ScaleRenderer {
}
