/*
 * Concrete Art subtype. Each constructor parameter overrides the matching Art property and is
 * passed to Art's constructor in the same order. Children are SubArt too, so items nest to any
 * depth. Timestamps, alias and modifier name default to empty strings, and the child and discount
 * lists default to empty.
 */
package com.syredor.eos.paneles.ventas.cuenta

class SubArt(
    override  val id_ca:String,
    override  val nivel:Int,
    override  val stat:String,
    override  val ord:Int,
    override  val cant:Double,
    override  val total:Double,
    override  val nom:String,
    override  val med:String,
    override  val pu:Double,
    override  val num_hijos:Int,
    override  val art_ca:Int,
    override  val nota_ca:String,
    override  val fecha_ca:String="",
    override  val hora_ca:String="",
    override  val alias_usu:String="",
    override  val nom_mod_ord:String="",
    override  val subart: List<SubArt> = listOf() ,
    override  val desc: List<DescArt> = listOf()
) : Art(id_ca,nivel,stat,ord,cant,total,nom,med,pu,num_hijos,art_ca,nota_ca,fecha_ca,hora_ca,alias_usu,nom_mod_ord,subart,desc)
