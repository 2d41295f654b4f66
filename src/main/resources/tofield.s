pos 2 10
run /field.s
