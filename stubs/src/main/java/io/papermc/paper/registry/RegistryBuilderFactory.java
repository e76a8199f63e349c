// Stand-in for the Paper API type io.papermc.paper.registry.RegistryBuilderFactory (only the member RelishEconomy calls).
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {

    /** A builder with nothing set. */
    B empty();
}
