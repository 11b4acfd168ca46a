package com.evvelia.atlas.common.model.serialization;

/**
 * An object that writes itself to a ParameterAcceptor, reads itself back from a ParameterDonor and
 * removes its own keys from an acceptor.
 */
public interface Parameterizable {

    void saveToAcceptor(ParameterAcceptor output);

    void loadFromDonor(ParameterDonor input);

    void clear(ParameterAcceptor output);
}
