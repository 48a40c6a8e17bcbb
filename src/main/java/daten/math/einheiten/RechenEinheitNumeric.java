/*
 * Represents a physical unit as a map from base unit to rational exponent, keeping only nonzero
 * exponents. Multiplication, division, powers and inversion each build a new instance by adding,
 * subtracting or scaling exponents and then drop entries that reach zero. Equality compares a
 * cached sorted key string, and toEinheit, getDimension and getOptEinheit turn the map back into
 * an Einheit or a known dimension. Operations with matrix units are delegated to
 * RechenEinheitMatrix.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class RechenEinheitNumeric extends RechenEinheit{
/**
 * Exponent per base unit; an empty map means dimensionless, which isEins tests.
 */
private Hashtable<BasisEinheit,Rational> einheiten=new Hashtable<BasisEinheit,Rational>();
/**
 * Lazily cached display text and comparison key; each new instance starts with both null.
 */
private String s,compare;
/**
 * Base units whose dimension differs from EINS get exponent 1; dimensionless and angle units add
 * nothing and so equal EINS; composite units contribute each base with a nonzero exponent. Any
 * other Einheit type leaves the map empty.
 */
public RechenEinheitNumeric(Einheit e){if 		 (e instanceof BasisEinheit)
												 {if (!e.equalsDimension(Einheit.EINS))einheiten.put((BasisEinheit)e,new Rational(1L));
												 }
										else
										if (e instanceof EinheitDimensionslos){}
										else
										if (e instanceof WinkelEinheit){}
										else
										if (e instanceof GrundEinheit || e instanceof EinheitAbgeleitet)
										 { for (SubBasisEinheit se:e.getBasisEinheiten())
										  	{if (se.getPotenz().isNotNull() && !se.getEinheit().equalsDimension(Einheit.EINS)) einheiten.put(se.getEinheit(),se.getPotenz());
										  	}
										 }
										reduceEinheitenlos();
										s=null;
										compare=null;
	  									 }

protected RechenEinheitNumeric(){s=null;
								 compare=null;
								 }
/**
 * An equal numeric unit returns this and a matrix delegates to its add; a string unit gives
 * STRING; a null argument gives null; anything else throws.
 */
public RechenEinheit add(RechenEinheit e){if (e==null) return null;
	 									  if (e instanceof RechenEinheitNumeric)
	 									 	{if (equals(e))return this;
	 									 	} 
	 									  else
	 									  if (e instanceof RechenEinheitMatrix)
	 									  	{return ((RechenEinheitMatrix)e).add(this);
	 									  	}
										  else
										  if (e==STRING)return STRING;
										  throw new RuntimeException("Einheit kann nicht addiert werden");
									   }
public RechenEinheit mul(RechenEinheit e){if (e==null)return null;
										  if (e instanceof RechenEinheitNumeric)return mul((RechenEinheitNumeric)e);
										  else
										  if (e instanceof RechenEinheitMatrix)return ((RechenEinheitMatrix)e).mul(this);
										  else
										  if (this==RechenEinheit.EINS && e==RechenEinheit.STRING)return STRING;
										  throw new RuntimeException("Einheit kann nicht multipliziert werden");
                                         }
/**
 * Merges exponents: shared bases are summed and dropped when the sum is zero, the rest are copied.
 * E.g. with exponents {x:1, y:-1} times {y:1}, y sums to 0 and the result is {x:1}.
 */
public RechenEinheitNumeric mul(RechenEinheitNumeric e){Hashtable<BasisEinheit,Rational> eh=new Hashtable<BasisEinheit,Rational>();        
														 for (BasisEinheit b:e.einheiten.keySet())
                                                            {if (e.einheiten.get(b).isNotNull())eh.put(b,e.einheiten.get(b));}
                                                         RechenEinheitNumeric ret   =new RechenEinheitNumeric();
                                                         for (BasisEinheit b:this.einheiten.keySet())
                                                         	{if (einheiten.get(b).isNotNull())
                                                            	  {if (eh.containsKey(b))
                                                                     {Rational pot=einheiten.get(b).add(eh.get(b));
                                                                      if (pot.isNotNull())ret.einheiten.put(b,pot);
                                                                      // Removing handled bases leaves in eh only those the
                                                                      // left operand lacks, which the last loop copies
                                                                      // over.
                                                                      eh.remove(b);
                                                                     }
                                                                   else ret   .einheiten.put(b,einheiten.get(b));
                                                                   }
                                                            }
                                                         for (BasisEinheit b:eh.keySet())if (eh.get(b).isNotNull())ret.einheiten.put(b,eh.get(b));		
                                                         ret.reduceEinheitenlos();	
                                                         return ret;
                                                        }
											  
public RechenEinheit div(RechenEinheit e){if (e==null)return null;
										  if (e instanceof RechenEinheitNumeric)return div((RechenEinheitNumeric)e);
										  else
										  if (e instanceof RechenEinheitMatrix)return mul(((RechenEinheitMatrix)e).inv());
										  throw new RuntimeException("Einheit kann nicht dividiert werden");
                                         }
/**
 * Like mul with subtracted exponents; bases only in the divisor are negated: {x:1} / {x:1, y:2}
 * gives {y:-2}.
 */
public RechenEinheitNumeric div(RechenEinheitNumeric e){Hashtable<BasisEinheit,Rational> eh=new Hashtable<BasisEinheit,Rational>();        
														 for (BasisEinheit b:e.einheiten.keySet())
                                                            {if (e.einheiten.get(b).isNotNull())eh.put(b,e.einheiten.get(b));}
                                                         RechenEinheitNumeric ret   =new RechenEinheitNumeric();
                                                         for (BasisEinheit b:einheiten.keySet())
                                                             {if (einheiten.get(b).isNotNull())
                                                                  {if (eh.containsKey(b))
                                                                       {Rational pot=einheiten.get(b).sub(eh.get(b));
                                                                        if (pot.isNotNull())ret.einheiten.put(b,pot);
                                                                        eh.remove(b);
                                                                       }     
                                                                       else ret   .einheiten.put(b,einheiten.get(b));
                                                              	  }
                                                              }
                                                         for (BasisEinheit b:eh.keySet())if (eh.get(b).isNotNull())ret.einheiten.put(b,eh.get(b).neg());		
                                                         ret.reduceEinheitenlos();
                                                         return ret;
                                                        }
											  
/**
 * Power 0 returns an empty map, the dimensionless unit.
 */
public RechenEinheitNumeric pot(int pot){RechenEinheitNumeric ret=new RechenEinheitNumeric();
							   			 if (pot==0)return ret;
							   			 for (BasisEinheit b:einheiten.keySet())
							   				{if (einheiten.get(b).isNotNull())
							   					 ret.einheiten.put(b,einheiten.get(b).mul(pot));
							   				}
							   			ret.reduceEinheitenlos();
							   			return ret;
							   			}
/**
 * Scales each exponent, e.g. {x:2} to the power 1/2 gives {x:1}; power 0 returns the dimensionless
 * unit.
 */
public RechenEinheitNumeric pot(Rational pot){RechenEinheitNumeric ret=new RechenEinheitNumeric();
							   			 if (pot.isNull())return ret;
							   			 for (BasisEinheit b:einheiten.keySet())
							   				{if (einheiten.get(b).isNotNull())
							   					 ret.einheiten.put(b,einheiten.get(b).mul(pot));
							   				}
							   			ret.reduceEinheitenlos();
							   			return ret;
							   			}
public RechenEinheitNumeric inv(){RechenEinheitNumeric ret=new RechenEinheitNumeric();
								  for (BasisEinheit b:einheiten.keySet())
							   		 {if (einheiten.get(b).isNotNull())
							   			 ret.einheiten.put(b,einheiten.get(b).neg());
							   		 }
							   	  ret.reduceEinheitenlos();
							   	  return ret;
							     }
/**
 * Builds the key from bases with a nonzero exponent and a nonempty symbol, sorted, each as symbol
 * then exponent, e.g. symbol x with exponent -1/2 gives "x-1/2". Sorting makes the key independent
 * of hash order; bases with empty symbols do not affect equality.
 */
private String getCompare(){if (compare!=null)return compare;
						    Vector<BasisEinheit> ev=new Vector<BasisEinheit>();
						    for (BasisEinheit b:einheiten.keySet())
						   		{if (einheiten.get(b).isNotNull() && b.zeichen.length()>0)ev.add(b);
						   		}
						    Collections.sort(ev);
						   	// The dimensionless key "1" is returned without being cached, so it is
						   	// rebuilt each call.
						   	if (ev.size()==0)return "1";
						   	compare="";
						   	for (BasisEinheit b:ev)compare+=b.zeichen+einheiten.get(b);
						   	return compare;
						   }
public boolean equals(RechenEinheit e){if (e==null)return false;
									   if (e instanceof RechenEinheitNumeric)return getCompare().equals(((RechenEinheitNumeric)e).getCompare());
									   if (e instanceof RechenEinheitMatrix)return((RechenEinheitMatrix)e).equals(this);
									   return false;
									   }
/**
 * Converts the plain unit with the constructor above and compares keys.
 */
public boolean equals(Einheit e){return this.equals(new RechenEinheitNumeric(e));
								}
public boolean isEins(){if (einheiten.size()>0)return false;
											return true;
	
							}
/**
 * Drops zero exponents so that isEins, which checks only the map size, sees a dimensionless result
 * as empty.
 */
private void reduceEinheitenlos(){for (BasisEinheit b:einheiten.keySet())
									{if (einheiten.get(b).isNull())einheiten.remove(b);
									}
								 }

public Einheit toEinheit(){Vector<SubEinheit> se=new Vector<SubEinheit>();
						   for (BasisEinheit b:einheiten.keySet())
						   		{if (einheiten.get(b).isNotNull())
						   			se.add(new SubEinheit(b,einheiten.get(b)));
						   		}
						   // A single base with exponent 1 is returned as itself; anything else,
						   // including the empty map, becomes an EinheitAbgeleitet.
						   if (se.size()==1 && se.get(0).getPotenz().isEins())return se.get(0).getEinheit();	
						   return new EinheitAbgeleitet(se);
						   }

/**
 * Looks the SI string of the unit up in the parser's table and takes the first matching dimension;
 * no match yields null, which getOptEinheit answers with toEinheit.
 */
public PhysicalDimension getDimension(){if (einheiten.size()==0)return Einheit.EINS.getDimension();
								        Hashtable<String,Vector<PhysicalDimension>> dh=EinheitenParser.getSIdimensionHash();
										String SIs=this.toEinheit().getSIString();
										Vector<PhysicalDimension> dv=dh.get(SIs);	
										
										if (dv!=null && dv.size()>=1)return dv.get(0);
										return null;
	                                   }
public Einheit getOptEinheit(){PhysicalDimension d=getDimension();
							if (d!=null)return d.getGrundEinheit();
							return toEinheit();
							}
public String toString(){if (s==null)s=toEinheit().toString();
						 return s;
						}
/**
 * Dimensionless units yield the integer 1, others the value 1.0 carrying this unit.
 */
public CalcNumerical getCalcErgebnis(){if (this.isEins())return new CalcLong(1L);
									   return new CalcDoubleEinheit(1.0,this);
	}

}
