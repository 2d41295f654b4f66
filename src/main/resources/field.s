# The field east of the town: wolves that chase the hero, and the demon king at its far end.
map field
info 北方原野
foes 3 4
actor wolf1 7 1 9 4 1 /wolf.s
actor wolf2 7 1 20 15 2 /wolf.s
actor boss 8 2 26 3 1 /boss.s
