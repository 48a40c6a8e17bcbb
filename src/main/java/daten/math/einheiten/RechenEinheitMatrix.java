/*
 * Unit of a matrix, holding one RechenEinheit per cell in a fixed-shape array. Operations work
 * cell by cell and delegate to the cell units; products require every term of a row-column sum to
 * have the same unit, otherwise they throw. The power and inverse methods build on mul, and inv
 * uses mul to reject matrices whose units cannot be inverted consistently.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcNumerical;

public class RechenEinheitMatrix extends RechenEinheit {
private final RechenEinheit[][] M;
/**
 * Copies the cells into a new array sized by the first row, so later changes to the caller's array
 * do not reach M.
 */
public RechenEinheitMatrix(RechenEinheit[][] re){RechenEinheit[][] ret =new RechenEinheit[re.length][re[0].length];
												 for (int z=0; z<re.length;++z)
													{for (int s=0; s<re[z].length;++s) 
														  ret[z][s]=re[z][s];
													}
												 M=ret;
	    										}
public int   getZeilen(){return M.length;
						}
public int   getSpalten(){return M[0].length;
						 }
/**
 * A numeric or matrix argument must be equal to this matrix, and then this is returned; a string
 * argument turns every cell into STRING; anything else falls through to the exception.
 */
public RechenEinheit add(RechenEinheit e){if (e instanceof RechenEinheitNumeric)
											{if (equals(e))return this;
											}
										  else
										  if (e instanceof RechenEinheitMatrix)
										   {if (equals(e)) return this;
										   }
										  else
										  if (e instanceof RechenEinheitString)
											{RechenEinheit[][] ret=new RechenEinheit[M.length][M[0].length];
											 for (int z=0; z<M.length; ++z)
											  for (int s=0; s<M[z].length; ++s)
												ret[z][s]=STRING;
											 return new RechenEinheitMatrix(ret);
											}
										  throw new RuntimeException("Matrixeinheit kann nicht addiert werden");
									     }
public RechenEinheit mul(RechenEinheit e){
										  // Scaling by a single unit multiplies each cell by it.
										  if (e instanceof RechenEinheitNumeric)
										   {RechenEinheit[][] ret=new RechenEinheit[M.length][M[0].length];
										    for (int z=0;z<M.length;++z)
											 for (int s=0;s<M[z].length; ++s)ret[z][s]=M[z][s].mul(e);
										    return new RechenEinheitMatrix(ret);
										   }
										  else
										  if (e instanceof RechenEinheitVektor)
										   {RechenEinheitVektor v2=((RechenEinheitVektor)e);
											// Each result cell is a sum of products, so all terms
											// must share a unit: for row [a,b] and vector [c,d],
											// a·c must equal b·d; a mismatch leaves ok false and
											// ends in the exception.
											if(v2.size()!=this.getSpalten())throw new RuntimeException("Die Dimension passt nicht zusammen!!");
											{RechenEinheit[] ret=new RechenEinheit[this.getZeilen()];
										     boolean ok=true;
											 for (int z=0; z<this.getZeilen(); ++z)
											  {RechenEinheit x=M[z][0].mul(v2.get(0));
											   for (int s=1; s<this.getSpalten(); ++s)
												{if (!M[z][s].mul(v2.get(s)).equals(x))ok=false;
												}
											   ret[z]=x;
											   }
											 if (ok)return new RechenEinheitVektor(ret);
											 }
										   }
										  // Same rule for matrix products: cell (z,s) takes the
										  // unit of M[z][0]·m2[0][s] when every other term
										  // M[z][x]·m2[x][s] matches it.
										  if (e instanceof RechenEinheitMatrix)
										   {RechenEinheitMatrix m2=(RechenEinheitMatrix)e;
										   	if (this.getSpalten()==m2.getZeilen())
										   	 {RechenEinheit[][] ret=new RechenEinheit[this.getZeilen()][m2.getSpalten()];
										   	  boolean ok=true;
										   	  for (int z=0; z<this.getZeilen(); ++z)
										   	    {for (int s=0; s<m2.getSpalten(); ++s)
										   	      {RechenEinheit r=M[z][0].mul(m2.M[0][s]);
										   	       for (int x=1; x<this.getSpalten();++x)  
										   	      	 {if (!M[z][x].mul(m2.M[x][s]).equals(r))ok=false;
										   	      	  }
										   	       ret[z][s]=r;
										   	       }
										   	   	 }
										   	  if (ok)return new RechenEinheitMatrix(ret);
										   	 }
										   }
										  throw new RuntimeException("Matrixeinheit kann nicht multipliziert werden");
									     }
public RechenEinheit div(RechenEinheit e){return mul(e.inv());
	}
/**
 * Power 0 gives a matrix of EINS of any shape; other powers need a square matrix, negative ones
 * via inv, positive ones by pot-1 repeated products, e.g. pot 3 multiplies twice.
 */
public RechenEinheitMatrix pot(int pot){if (pot==0)
											{RechenEinheit[][] ret=new RechenEinheit[M.length][M[0].length];
											 for (int z=0; z<M.length;++z)
												{for (int s=0; s<M[z].length;++s) 
														  ret[z][s]=EINS;
												}
											 return new RechenEinheitMatrix(ret);
											}
										else 
											{  if (isQuadratisch())
												{if (pot<0) return this.inv().pot(-pot);
												 else
												 {RechenEinheitMatrix ret=this;
												  for (int i=1; i<pot;++i)ret=(RechenEinheitMatrix)ret.mul(this);	
													
												  return ret;
												 }
												}
											throw new RuntimeException("Matrixeinheit kann nicht potenziert werden!");	
											}
										
	}
/**
 * Only whole-number exponents, where the reduced denominator is 1, are accepted.
 */
public RechenEinheit pot(Rational pot){if (pot.getN()==1)return this.pot(pot.getZ());
									   throw new RuntimeException("Matrixeinheit kann nicht mit einer rationalen Zahl potenziert werden");
										}
public RechenEinheitMatrix inv(){
								 if (this.isQuadratisch())
								 {int n=this.getZeilen();
								  RechenEinheit[][] ret=new RechenEinheit[n][n]; 	
								  for (int z=0; z<n;++z)
									for (int s=0; s<n;++s)ret[z][s]=this.M[s][z].inv();	
								  RechenEinheitMatrix RM=new RechenEinheitMatrix(ret);	
								  // The product is discarded; the call matters because mul throws
								  // when the terms of any cell disagree.
								  this.mul(RM); //test auf richtigkeit
								  return RM;
								 }
								 throw new RuntimeException("Matrixeinheit kann nicht invertiert werden");
								}
public boolean equals(RechenEinheit e){if (e instanceof RechenEinheitMatrix)
									   {if (!(((RechenEinheitMatrix)e).getZeilen()==this.getZeilen()) ||
												!(((RechenEinheitMatrix)e).getSpalten()==this.getSpalten())) return false;
										  for (int z=0; z<M.length;++z)
											for (int s=0; s<M[z].length;++s) 
												{if (!M[z][s].equals(((RechenEinheitMatrix)e).M[z][s])) return false;
												 }
										 return true;
									   }
									   else
										{for (int z=0; z<M.length;++z)
											for (int s=0; s<M[z].length;++s) 
												{if (!M[z][s].equals(e)) return false;
												 }
										 return true;
										}
									}
/**
 * Matches a plain unit only as a 1x1 matrix.
 */
public boolean equals(Einheit e){if (this.getZeilen()==1 && getSpalten()==1 && M[0][0].equals(e))return true;
													
												  return false;
												 
								}
public boolean isEins(){for (int z=0;z<M.length;++z)
						 {for (int s=0;s<M[z].length; ++s)
						 	  if (!M[z][s].isEins())return false;
						 }
						return true;
						}
/**
 * The local M shadows the field and receives each cell's converted result.
 */
public CalcNumerical getCalcErgebnis(){CalcNumerical[][] M=new CalcNumerical[this.getZeilen()][this.getSpalten()];
										for (int z=0;z<M.length;++z)
										 {for (int s=0;s<M[z].length; ++s)
										 	  M[z][s]=this.M[z][s].getCalcErgebnis();
										 }
										return new CalcMatrix(M);
									  }
public RechenEinheit get(int z, int s){return M[z][s];
									  }
public boolean isQuadratisch(){if (this.getZeilen()==this.getSpalten())return true;
														 return false;
	}
public boolean isSpaltenVektor(){if (getSpalten()==1)return true;
							return false;
}
public boolean isZeilenVektor(){if (getZeilen()==1)return true;
							return false;
}
public boolean isWert(){if (getSpalten()==1 && getZeilen()==1)return true;
						return false;
}
}
