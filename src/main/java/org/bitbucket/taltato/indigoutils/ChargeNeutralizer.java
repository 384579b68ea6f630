package org.bitbucket.taltato.indigoutils;

import com.ggasoftware.indigo.IndigoObject;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ChargeNeutralizer {
    
    private static final XLogger logger = XLoggerFactory.getXLogger("ChargeNeutralizer");

    public IndigoObject neutralizeCharges(IndigoObject mol) {
        return neutralizeCharges(mol, true);
    }
    
    /**
     * Removes charges from molecule.
     * 
     * If stripHydrogen is set and the molecule consists of a single heavy atom
     * without hydrogens, implicit hydrogens on that atom are stripped.
     * 
     * @param mol molecule to neutralize. Usually it will be a salt with charged atoms.
     * Molecule object is not changed.
     * @param stripHydrogen whether to strip implicit hydrogens from a single heavy atom
     * @return molecule clone with removed charges. Note that this method does
     * <b>not</b> alter given molecule!
     */
    public IndigoObject neutralizeCharges(IndigoObject mol, boolean stripHydrogen) {
        logger.entry(mol);
        logger.debug("Neutralizing charges  in {}", mol.canonicalSmiles());
        // Work on a clone so the caller's molecule keeps its charges; both SMILES are logged
        // afterwards for comparison.
        IndigoObject result = mol.clone();
        
        // The test reads the original, but the clone has the same counts. Only atom 0 is touched
        // here, because it is the sole heavy atom.
        if(mol.countHeavyAtoms() == 1
                && mol.countHydrogens() == 0) {
            //Only one heavy atom and no hydrogens: reset the charge of that atom.
            result.getAtom(0).setCharge(0);
            //Optionally remove implicit hydrogens from the single atom.
            if(stripHydrogen && result.countImplicitHydrogens() > 0) {
                result.getAtom(0).setImplicitHCount(0);
            }
            
            
        } else {
            //Reset the charge of every charged atom.
            for(IndigoObject atom : result.iterateAtoms()) {
                // Atoms that are already neutral are left unwritten.
                if(atom.charge() != 0) {
                    atom.setCharge(0);
                }
            }
                       
        }
        
        logger.debug("Neutralized molecule {} to {}", mol.canonicalSmiles(), result.canonicalSmiles());
        logger.exit(result);
        return result;
    }
}
