/*
 * Wraps the controller's reopenCheckout as a no-argument callable bound to one controller.
 */
package cm.bouendji.vpn.ui.screens

import cm.bouendji.vpn.ui.AppController

private class OrderDoneReopenCheckout(c: AppController) : Function0<Unit> by (c::reopenCheckout)
