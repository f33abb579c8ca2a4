// Stand-in for the game framework's controller marker (no registry serves it).
package com.taurus.core.routes;

public interface IController {
}
