/*
 * Posted by ContextConfirmClickListener. With an empty address it notifies the manager's listener,
 * if any; otherwise it opens the address using the context captured from the dialog.
 */
package com.car.control.cloud;

class ContextConfirmRunnable implements Runnable {
    final ContextConfirmClickListener owner;

    ContextConfirmRunnable(ContextConfirmClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.address.isEmpty()) {
            if (owner.manager.listener != null) {
                owner.manager.listener.onFinished();
            }
        } else {
            owner.manager.jumpToAddress(owner.address, owner.context);
        }
    }
}
