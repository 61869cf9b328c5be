/*
 * Receives the icon pack whose store row or buy button was tapped.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

import mic.app.gastosdiarios.models.ModelIconStore;

public interface OnPurchaseListener {
    void OnPurchaseClick(ModelIconStore item);
}
