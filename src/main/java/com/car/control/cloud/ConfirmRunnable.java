/*
 * Runs after the OK click. An empty address only tells the manager's listener, if any, that the
 * flow is finished; otherwise the manager opens the address with its own stored context.
 */
package com.car.control.cloud;

class ConfirmRunnable implements Runnable {
    final ConfirmClickListener owner;

    ConfirmRunnable(ConfirmClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.address.isEmpty()) {
            if (owner.manager.listener != null) {
                owner.manager.listener.onFinished();
            }
        } else {
            owner.manager.jumpToAddress(owner.address, null);
        }
    }
}
