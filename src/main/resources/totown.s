pos 27 12
run /town.s
