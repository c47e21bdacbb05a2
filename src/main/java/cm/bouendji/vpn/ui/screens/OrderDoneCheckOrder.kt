/*
 * Wraps the controller's checkOrder as a no-argument callable bound to one controller.
 */
package cm.bouendji.vpn.ui.screens

import cm.bouendji.vpn.ui.AppController

private class OrderDoneCheckOrder(c: AppController) : Function0<Unit> by (c::checkOrder)
